/*
 * Robolectric tests for the signature screen. Each test opens AssinarActivity for an OS id with a
 * signer name extra, draws a stroke by dispatching touch events into its SignatureView, and
 * confirms actions through the latest AlertDialog. After a confirmed send, executaServicos runs
 * the queued service work, so the upload outcome can be checked against the files and data the
 * server holds. Native graphics mode is on so the signature is really drawn into a bitmap and
 * encoded.
 */
package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import br.com.tallevel.somasegtecnico.SignatureView.SignatureView;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssinarActivityTest extends TesteComServidor {

    /**
     * The session is written before buildActivity so it is already in place when the lifecycle
     * runs; setup() drives create, start and resume in one call.
     */
    private AssinarActivity abre(int idOs) {
        sessao("1", "10", idOs);
        Intent intent = new Intent(app, AssinarActivity.class).putExtra("nomeAssinante", "João da Silva");
        return Robolectric.buildActivity(AssinarActivity.class, intent).setup().get();
    }

    private SignatureView assinatura(AssinarActivity activity) {
        return activity.findViewById(R.id.signature_view_assinar);
    }

    /**
     * Three events, DOWN, MOVE and UP, one millisecond apart: i=0 gives (20,30), i=1 gives (60,50)
     * and i=2 gives (100,70). The stroke therefore has length, and the bitmap is no longer empty
     * afterwards.
     */
    private void assina(AssinarActivity activity) {
        SignatureView view = assinatura(activity);
        long agora = SystemClock.uptimeMillis();
        int[] acoes = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < acoes.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(agora, agora + i, acoes[i], 20 + 40 * i, 30 + 20 * i, 0));
        }
    }

    // Taps a button and confirms its dialog.
    private void confirma(AssinarActivity activity, int botao) {
        activity.findViewById(botao).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dialog's click handler and anything it posts before the
        // caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assinaturaConfirmadaSobeComONomeEFechaATela() {
        AssinarActivity activity = abre(501);
        // The signature goes to the app's own folder: no storage permission is asked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assina(activity);
        confirma(activity, R.id.assinar_enviar);
        // The view is hidden as soon as the send is confirmed, before the queued service has run.
        assertEquals(View.GONE, assinatura(activity).getVisibility());
        executaServicos();

        List<byte[]> arquivos = servidor.arquivos(501);
        assertEquals(1, arquivos.size());
        // Only the first four bytes are compared: 0x89 followed by ASCII P, N and G is the PNG
        // file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(arquivos.get(0), 4));
        assertEquals("João da Silva", servidor.dados().optJSONArray("os").optJSONObject(0).optString("nomeAssinante"));
        assertEquals("Assinatura enviada com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void semAssinaturaLimparEFalhaNoEnvio() {
        // OS 999 leads to the upload failure asserted at the end of this test.
        AssinarActivity activity = abre(999);
        // Sending with nothing drawn only gives the "insert a signature" toast.
        confirma(activity, R.id.assinar_enviar);
        assertEquals("Insira uma assinatura", ShadowToast.getTextOfLatestToast());

        assina(activity);
        assertFalse(assinatura(activity).isBitmapEmpty());
        confirma(activity, R.id.assinar_limpar);
        assertTrue(assinatura(activity).isBitmapEmpty());

        assina(activity);
        confirma(activity, R.id.assinar_enviar);
        executaServicos();
        assertEquals("Falha ao enviar assinatura", ShadowToast.getTextOfLatestToast());
        // After a failed upload the signature view and the form are VISIBLE again and the activity
        // stays open, so the user can retry.
        assertEquals(View.VISIBLE, assinatura(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brn_form_assinar).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
