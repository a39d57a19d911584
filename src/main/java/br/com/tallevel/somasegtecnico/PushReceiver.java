/*
 * Forwards every broadcast it receives to a new PushController as an intent payload, which needs
 * an integer idOs in its extras.
 */
package br.com.tallevel.somasegtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
    private PushController pushController;

    @Override
    public void onReceive(Context context, Intent intent) {
        pushController = new PushController();
        pushController.tratarNotificacao(context, intent, null);
    }
}
