/*
 * Turns either a notification's launch extras or a Firebase data map into one map of strings, and
 * reads idOs from it in every path. The map goes to an in-app broadcast or, when no screen of the
 * process is in front, to a stored id plus a system notification. The notification opens the
 * detail screen when preferences show a session, and the login screen otherwise. Preferences are
 * shared with LoginActivity through the "DataFile" file and its Logado and push_idOs keys. Any
 * exception, including a missing or non-numeric idOs, ends in one log line, and then nothing is
 * sent or shown.
 */
package br.com.tallevel.somasegtecnico;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes a push. When this app is in the foreground, it sends a local broadcast. Otherwise it
 * stores the OS id and posts a system notification.
 */
public class PushController {
    String acao;
    MediaPlayer mp;

    /**
     * Callers pass exactly one of intent or remoteMessage; if both are given, the intent is used,
     * and if neither is given the map stays empty and reading idOs throws.
     */
    public void tratarNotificacao(Context context, Intent intent, RemoteMessage remoteMessage){
        try {
            Map<String, String> payload = new HashMap<String, String>();
            if(intent != null) {
                Bundle extras = intent.getExtras();
                // Booleans become "true" or "false" and Integers become decimal text. Any other
                // value goes through getString, which gives null for a non-String value.
                for (String s : extras.keySet()) {
                    Object value = extras.get(s);
                    if (value instanceof Boolean) {
                        payload.put(s, extras.getBoolean(s) ? "true" : "false");
                    } else if (value instanceof Integer) {
                        payload.put(s, String.valueOf(extras.getInt(s)));
                    } else {
                        payload.put(s, extras.getString(s));
                    }
                }
            }else if(remoteMessage != null){
                payload = remoteMessage.getData();
            }

            // The process's own importance tells whether one of its screens is in front. The
            // task list can be empty, and on recent Android it also holds this app's background
            // tasks.
            ActivityManager.RunningAppProcessInfo processo = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills the object with this process's current importance.
            ActivityManager.getMyMemoryState(processo);

            if(processo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                //Activity está em primeiro plano
                Intent intentPush = new Intent(Constants.ACTION_RECEIVE_PUSH);
                // For example, an idOs of "57" broadcasts the int 57; a missing idOs makes
                // Integer.valueOf throw, and then nothing is broadcast.
                intentPush.putExtra("idOs", Integer.valueOf(payload.get("idOs")));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentPush);
            }else {
                //Activity está em segundo plano
                try {
                    //Pegar SharedPreferences
                    SharedPreferences.Editor preferencia = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                    // An idOs of 0 writes nothing, so an earlier stored push_idOs is kept.
                    if (Integer.valueOf(payload.get("idOs")) != 0) preferencia.putInt("push_idOs", Integer.valueOf(payload.get("idOs")));
                    preferencia.commit();
                } catch (Exception ex) {
                    System.out.println("Houve um erro ao salvar as informações - PushReceiver");
                    System.out.println(ex.getMessage());
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels exist from API 26 on, which is every version above N_MR1; creating a
                // channel with an id that already exists does not create a second one.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    final NotificationChannel mChannel = new NotificationChannel(Constants.ANDROID_CHANNEL_ID_PUSH, Constants.ANDROID_CHANNEL_NAME_PUSH, NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.enableVibration(true);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    notificationManager.createNotificationChannel(mChannel);
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.ANDROID_CHANNEL_ID_PUSH);
                notificationBuilder.setSmallIcon(getNotificationIcon());
                notificationBuilder.setContentTitle("Central informa");
                // Integer.valueOf normalises the text, so "0057" is shown as 57.
                notificationBuilder.setContentText("A OS " + Integer.valueOf(payload.get("idOs")) + " foi atribuída a você!");
                notificationBuilder.setAutoCancel(true);

                Intent resultIntent;
                try {
                    SharedPreferences preferencia = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
                    // Logado equal to 1 opens the detail screen. Any other value, a missing key,
                    // or a read that throws opens the login screen.
                    if (preferencia.contains("Logado")) {
                        if (preferencia.getInt("Logado", 0) == 1) {
                            resultIntent = new Intent(context, DetalheActivity.class);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else {
                            resultIntent = new Intent(context, LoginActivity.class);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                    } else {
                        resultIntent = new Intent(context, LoginActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                } catch (Exception ex) {
                    resultIntent = new Intent(context, LoginActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(resultPendingIntent);
                Notification notification = notificationBuilder.build();
                // FLAG_INSISTENT repeats the alert sound until the notification is opened or
                // cancelled.
                notification.flags |= Notification.FLAG_INSISTENT;
                // The fixed id 1 means each new push replaces the previous notification rather
                // than adding another.
                notificationManager.notify(1, notification);
            }

        }catch (Exception ex){
            Log.e(this.getClass().getSimpleName(), "PushController: Falha ao tratar mensagem push -> " + ex.getMessage());
        }
    }

    private int getNotificationIcon() {
        return R.mipmap.ic_launcher;
    }
}
