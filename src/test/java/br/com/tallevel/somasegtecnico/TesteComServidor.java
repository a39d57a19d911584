/*
 * Base class for Robolectric tests that run against the ServidorSomaseg HTTPS server. Before each
 * test it starts a new server and takes the Application; after each test it stops the server and
 * clears the LocalBroadcastManager singleton. Tests drive a screen and then call executaServicos,
 * which runs the queued HttpService intents one at a time and idles the main looper between them.
 * sessao, permiteLocalizacao and posicao prepare the DataFile preferences, the permissions and a
 * GPS fix, and mensagemDoDialogo reads the text of the latest dialog.
 */
package br.com.tallevel.somasegtecnico;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import servidor.ServidorSomaseg;

/**
 * Starts the stand-in server for each test and does the host's part: HttpService runs on the
 * intents that the screens started, and the replies reach the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteComServidor {
    protected ServidorSomaseg servidor;
    protected Application app;

    @Before
    public void iniciaServidor() throws Exception {
        servidor = new ServidorSomaseg(Integer.getInteger("servidor.porta", 18443));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void paraServidor() throws Exception {
        // stop(0) closes the server without waiting, so the next test's server can bind the same
        // port.
        servidor.parar();
        // LocalBroadcastManager is a static singleton: without this the next test's broadcasts
        // would still reach this test's screens.
        Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        // A null target is allowed because the field is static; the next getInstance call then
        // builds a new manager with no receivers registered.
        instancia.set(null, null);
    }

    /** Runs every started HttpService intent, and those its replies start, and returns all started services. */
    protected List<Intent> executaServicos() {
        List<Intent> iniciados = new ArrayList<>();
        // Idle first, so that work posted by the screens runs and starts its services before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes and returns the oldest started intent, or null when none
        // is left. The loop ends only once a pass starts nothing new.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            iniciados.add(intent);
            // Services other than HttpService are only recorded in the returned list; they are not
            // run.
            if (HttpService.class.getName().equals(intent.getComponent().getClassName())) {
                // onHandleIntent runs directly on the test thread, so the HTTP exchange with the
                // server finishes before the looper is idled.
                Robolectric.buildIntentService(HttpService.class, intent).create().get().onHandleIntent(intent);
            }
            // Idling after each request lets its reply reach the screens; any service they start
            // as a result joins the queue for a later pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return iniciados;
    }

    protected void sessao(String idEmpresa, String idTecnico, int idOs) {
        // commit() writes synchronously, so a screen created right after reads these values. idOs
        // is stored as an int, while the company and technician ids are strings.
        app.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit().putInt("Logado", 1)
                .putString("idEmpresa", idEmpresa).putString("idTecnico", idTecnico).putInt("idOs", idOs).commit();
    }

    protected void permiteLocalizacao() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected void posicao(double latitude, double longitude) {
        permiteLocalizacao();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation feeds GPS-provider listeners, which is the provider the location stubs
        // register on; idling delivers the fix to them.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String mensagemDoDialogo() {
        // Throws ClassCastException if the latest dialog is not an androidx AlertDialog, and
        // NullPointerException on the next line if no dialog was shown.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // android.R.id.message is the framework id of the AlertDialog's message view.
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }
}
