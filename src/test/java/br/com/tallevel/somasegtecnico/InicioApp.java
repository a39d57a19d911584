/*
 * Starts a local server on the port from the servidor.porta system property, or 18443 if it is
 * unset. It then asks the package manager for the launch intent, so the first activity is
 * whichever one the manifest declares. After setup and idling the main looper, it draws the
 * window's decor view into a bitmap, writes it as PNG to target/inicio.png and prints the
 * activity's name. The server is stopped in finally, so it stops even when the launch or the
 * drawing throws.
 */
package br.com.tallevel.somasegtecnico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import servidor.ServidorSomaseg;

/**
 * The start (README): the stand-in server, then the launcher activity as Android resolves it from
 * the manifest, and a picture of its screen in target/inicio.png. It asserts nothing, so the plain
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InicioApp {
    @Test
    public void inicia() throws Exception {
        ServidorSomaseg servidor = new ServidorSomaseg(Integer.getInteger("servidor.porta", 18443));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the launcher component is not an Activity.
            Class<? extends Activity> classe = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(classe, launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View tela = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size after setup() has made it visible; a zero
            // width or height would make createBitmap throw.
            Bitmap imagem = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
            tela.draw(new Canvas(imagem));
            // The path is relative, so the file lands in the target folder under the working
            // directory, and that folder must already exist.
            try (FileOutputStream saida = new FileOutputStream("target/inicio.png")) {
                imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
            }
            System.out.println("Tela de " + classe.getSimpleName() + " salva em target/inicio.png");
        } finally {
            servidor.parar();
        }
    }
}
