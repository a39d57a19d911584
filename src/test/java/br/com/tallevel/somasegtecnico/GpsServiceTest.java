/*
 * GpsService is created and started with location allowed and given a fix, then asked for its
 * position through a local broadcast. The reply broadcast must carry that same latitude and
 * longitude, compared to within 1e-9.
 */
package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GpsServiceTest extends TesteComServidor {

    @Test
    public void respondeComAPosicaoAtual() {
        permiteLocalizacao();
        Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        posicao(-23.55, -46.63);

        // The one-element array lets the anonymous receiver hand the reply back to the test. If no
        // reply arrives it stays null, and reading the extras then throws.
        final Intent[] resposta = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resposta[0] = intent;
            }
        }, new IntentFilter(Constants.ACTION_RECEIVE_GPS_POSITION));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.ACTION_GET_GPS_POSITION));
        // Local broadcasts are delivered through the main looper, so idling it runs both the
        // request and the reply.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-23.55, resposta[0].getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-46.63, resposta[0].getDoubleExtra("longitude", 0), 1e-9);
    }
}
