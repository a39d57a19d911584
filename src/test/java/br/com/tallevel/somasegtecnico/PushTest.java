/*
 * Checks how the app handles a push that assigns an OS, whether it arrives as the "pushy.me"
 * broadcast, through the FCM service or as extras opening LoginActivity. Each test stores session
 * data with sessao and fakes the device state with emSegundoPlano. It then delivers the push,
 * idles the main looper so the queued work runs, and reads three results: the stored push_idOs,
 * the notification with id 1, and the activity that notification's content intent opens. When a
 * screen is open, the test expects a dialog on that screen and no notification.
 */
package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends TesteComServidor {

    // The app's process cached in the background, while the device lists the tasks of the given
    // packages: on recent Android only this app's own, even in the background.
    private void emSegundoPlano(String... pacotes) {
        List<ActivityManager.RunningTaskInfo> tarefas = new ArrayList<>();
        for (String pacote : pacotes) {
            ActivityManager.RunningTaskInfo tarefa = new ActivityManager.RunningTaskInfo();
            // Each fake task has a top activity named pacote + ".Inicio". The tests vary only
            // which packages are listed: this app's own, none, or another app's.
            tarefa.topActivity = new ComponentName(pacote, pacote + ".Inicio");
            tarefas.add(tarefa);
        }
        // The entry uses this process's pid and the app's package name, so it describes the
        // running test process itself.
        ActivityManager.RunningAppProcessInfo processo = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        processo.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        am.setTasks(tarefas);
        // Replaces the shadow's whole process list, so this cached entry is the only process it
        // reports.
        am.setProcesses(List.of(processo));
    }

    private SharedPreferences dados() {
        return app.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
    }

    private Notification notificacao() {
        // Reads the notification posted with id 1, or null when none was posted; the foreground
        // test relies on that null.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String abreNaNotificacao() {
        // Follows the notification's PendingIntent back to the Intent it wraps and returns the
        // target activity's class name; with no notification this throws NullPointerException.
        return shadowOf(notificacao().contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void pushEmSegundoPlanoGuardaAOsENotificaAbrindoODetalhe() {
        // The stored idOs is 0, so the 777 read later can only come from the push.
        sessao("1", "10", 0);
        emSegundoPlano(app.getPackageName());
        // Here idOs is a String extra, while other tests pass the int 778 and the int 0; every
        // form is expected to be read.
        app.sendBroadcast(new Intent("pushy.me").putExtra("idOs", "777"));
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(777, dados().getInt("push_idOs", 0));
        assertEquals("A OS 777 foi atribuída a você!", shadowOf(notificacao()).getContentText().toString());
        assertEquals(DetalheActivity.class.getName(), abreNaNotificacao());
    }

    @Test
    public void pushEmPrimeiroPlanoMostraODialogoNaTelaAberta() {
        sessao("1", "10", 501);
        Class<?>[] telas = {AlarmesActivity.class, ZonasActivity.class, AssinarActivity.class};
        for (Class<?> tela : telas) {
            // setup() creates, starts and resumes the screen, so it is the resumed one when the
            // push arrives.
            Robolectric.buildActivity(tela.asSubclass(Activity.class)).setup();
            new PushController().tratarNotificacao(app, new Intent().putExtra("idOs", 778), null);
            shadowOf(Looper.getMainLooper()).idle();
            // The screen's simple name is the failure message, so a failure names the screen that
            // showed no dialog.
            assertEquals(tela.getSimpleName(), "A OS 778 foi atribuída a você!", mensagemDoDialogo());
        }
        // After all three pushes, still no notification with id 1 may exist.
        assertEquals(null, notificacao());
    }

    @Test
    public void mensagemFcmRodaEmPrimeiroPlanoENotificaAbrindoOLoginSemSessao() {
        // With no packages the task list is empty, and the app's only process is cached.
        emSegundoPlano();
        // create() runs onCreate; a foreground notification is expected from that alone, before
        // any message arrives.
        MyFirebaseMessagingService servico = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        assertEquals("Atualizando informações",
                shadowOf(shadowOf(servico).getLastForegroundNotification()).getContentText().toString());

        // Calls onMessageReceived directly, with idOs as a string in the data map.
        servico.onMessageReceived(new RemoteMessage.Builder("tecnico").addData("idOs", "779").build());
        assertEquals(779, dados().getInt("push_idOs", 0));
        // This test never calls sessao, so there is no Logado flag, and the notification is
        // expected to open LoginActivity.
        assertEquals(LoginActivity.class.getName(), abreNaNotificacao());
    }

    @Test
    public void extrasDoLoginViramPushEOsZeroNaoTrocaAGuardada() {
        // Only another app's task is listed, so none of this app's screens counts as open.
        emSegundoPlano("com.outro.app");
        Intent abertura = new Intent(app, LoginActivity.class).putExtra("idOs", "780");
        // Only create() runs, so the extras must be stored during onCreate for the next line to
        // pass.
        Robolectric.buildActivity(LoginActivity.class, abertura).create();
        assertEquals(780, dados().getInt("push_idOs", 0));

        // A push with the int 0 must leave the stored 780 in place, yet it still produces a
        // notification for OS 0.
        app.sendBroadcast(new Intent("pushy.me").putExtra("idOs", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(780, dados().getInt("push_idOs", 0));
        assertEquals("A OS 0 foi atribuída a você!", shadowOf(notificacao()).getContentText().toString());
    }
}
