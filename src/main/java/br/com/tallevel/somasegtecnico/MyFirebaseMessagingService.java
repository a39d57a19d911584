/*
 * Receives Firebase messages and passes every data message that has at least one entry to
 * PushController; a new token is only logged. On API 26 and above, creation also sets up a silent,
 * lock-screen-private notification channel and calls startForeground with a notification on it.
 */
package br.com.tallevel.somasegtecnico;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(Constants.ANDROID_CHANNEL_ID_BACKGROUND,
                    Constants.ANDROID_CHANNEL_NAME_BACKGROUND, NotificationManager.IMPORTANCE_DEFAULT);

            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // A null sound makes notifications on this channel silent.
            chan.setSound(null, null);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), Constants.ANDROID_CHANNEL_ID_BACKGROUND);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle("Somaseg Técnico");
            notificationBuilder.setContentText("Atualizando informações");
            notificationBuilder.setAutoCancel(true);

            // The foreground notification uses the fixed id 100, separate from the id
            // PushController posts with.
            startForeground(100, notificationBuilder.build());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(this.getClass().getSimpleName(), "[DEBUG] [MyFirebaseMessagingService] [onNewToken]: " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with an empty data map are ignored, because the handler needs the idOs entry.
        if (remoteMessage.getData().size() > 0) {
            try{
                PushController pushController = new PushController();
                pushController.tratarNotificacao(this, null, remoteMessage);
            }catch (Exception ex){
                Log.e(this.getClass().getSimpleName(), "[MyFirebaseMessagingService][onMessageReceived] Erro ao tratar a notificacao: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
