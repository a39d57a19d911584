package br.com.tallevel.somasegtecnico.SignatureView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The canvas the client signs on with a finger. Each stroke is drawn into a bitmap of the view's
 * size, which getSignatureBitmap hands out; the bitmap counts as empty until a stroke is drawn and
 * again after clearCanvas.
 */
public class SignatureView extends View {
    /**
     * STROKE style draws the path as a line instead of filling the shape it closes.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvasBitmap;
    private boolean bitmapEmpty = true;
    private boolean tamanhoFixo = false;
    private boolean enableSignature = true;
    private float ultimoX;
    private float ultimoY;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins and caps keep quick finger turns and stroke ends smooth.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    public void setPenSize(float size) {
        paint.setStrokeWidth(size);
    }

    /**
     * With a fixed size the bitmap made at the first layout is kept when the view is resized, so
     * hiding and showing the canvas never loses the signature.
     */
    public void setTamanhoFixo(boolean tamanhoFixo) {
        this.tamanhoFixo = tamanhoFixo;
    }

    public void setEnableSignature(boolean enableSignature) {
        this.enableSignature = enableSignature;
    }

    public boolean isBitmapEmpty() {
        return bitmapEmpty;
    }

    public Bitmap getSignatureBitmap() {
        return bitmap;
    }

    public void clearCanvas() {
        if (bitmap != null) {
            // eraseColor(0) turns every pixel transparent while keeping the bitmap and its size.
            bitmap.eraseColor(0);
        }
        path.reset();
        bitmapEmpty = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because createBitmap rejects them. Without a fixed size, each
        // resize makes a new bitmap with the old one copied at the top-left, so shrinking crops
        // the signature.
        if (w > 0 && h > 0 && (bitmap == null || !tamanhoFixo)) {
            Bitmap novo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvasBitmap = new Canvas(novo);
            if (bitmap != null) {
                canvasBitmap.drawBitmap(bitmap, 0, 0, null);
            }
            bitmap = novo;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap holds finished strokes, and the path holds the stroke in progress.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches before the first layout, or while disabled, are refused, so the event goes on to
        // other views.
        if (!enableSignature || canvasBitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves to the midpoint, using the last point as control. For example, from
                // (10,10) to (20,30), the control is (10,10) and the end is (15,20).
                path.quadTo(ultimoX, ultimoY, (x + ultimoX) / 2, (y + ultimoY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // The stroke is committed to the bitmap on lift. Resetting the path keeps it from
                // being drawn twice.
                canvasBitmap.drawPath(path, paint);
                path.reset();
                bitmapEmpty = false;
                break;
            default:
                // Other actions, such as a cancel, are not handled and the unfinished path stays.
                return false;
        }
        ultimoX = x;
        ultimoY = y;
        invalidate();
        return true;
    }
}
