/*
 * Runs AlarmesActivity under Robolectric: sessao stores a session for a company, technician and
 * OS, the activity is built and set up, and executaServicos returns the requests made since it was
 * last called. The tests then check the paged history, the month markers, row colours and column
 * visibility by orientation, the single row for an account without alarms, and the toast, closing
 * and saved server data for redirect, migration and error replies.
 */
package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlarmesActivityTest extends TesteComServidor {

    /**
     * The alarm history list of the given activity.
     */
    private ListView lista(AlarmesActivity activity) {
        return activity.findViewById(R.id.list_alarmes);
    }

    // Scrolls to the end after every page, as the technician would, until nothing more is asked.
    private List<Integer> rolaAteOFim(AlarmesActivity activity) {
        // Collects the "contador" of each request, or -1 when a request has none.
        List<Integer> contadores = new ArrayList<>();
        List<Intent> pedidos;
        // Ends on the first round that produces no request.
        while (!(pedidos = executaServicos()).isEmpty()) {
            for (Intent pedido : pedidos) {
                contadores.add(pedido.getIntExtra("contador", -1));
            }
            // Selecting the last row puts the list's end on screen, which lets its scroll listener
            // ask for the next page.
            lista(activity).setSelection(lista(activity).getCount() - 1);
            // Idling the main looper runs the posted work, so any new request is pending for the
            // next executaServicos.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return contadores;
    }

    private View linha(AlarmesActivity activity, int posicao) {
        // Builds a fresh row view for the position straight from the adapter.
        return lista(activity).getAdapter().getView(posicao, null, lista(activity));
    }

    @Test
    public void historicoCarregaPaginaAPaginaComOMesNoPrimeiroAlarmeDeCada() {
        sessao("1", "10", 501);
        AlarmesActivity activity = Robolectric.buildActivity(AlarmesActivity.class).setup().get();

        // Three requests, starting at 0, 10 and 14: the first two pages held 10 and 4 alarms, and
        // the third brought nothing more, so there are 14 rows.
        assertEquals(List.of(0, 10, 14), rolaAteOFim(activity));
        ListView lista = lista(activity);
        // The loading footer is gone once the history is exhausted.
        assertEquals(0, lista.getFooterViewsCount());
        assertEquals(14, lista.getAdapter().getCount());
        List<Integer> comMes = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            // Only the first alarm of each month carries "mesAno".
            if (((HashMap<?, ?>) lista.getAdapter().getItem(i)).containsKey("mesAno")) {
                comMes.add(i);
            }
        }
        // Rows 0 and 8 open a month, so the first page spans two months.
        assertEquals(List.of(0, 8), comMes);
        assertEquals("11/2026", ((TextView) linha(activity, 8).findViewById(R.id.textView)).getText().toString());
        // The newest alarm is a disarm (blue); the one before it fired the alarm (red).
        assertEquals(Color.BLUE, ((TextView) linha(activity, 0).findViewById(R.id.historico_evento)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) linha(activity, 1).findViewById(R.id.historico_evento)).getCurrentTextColor());
        // In portrait the user/zone column is hidden.
        assertEquals(View.GONE, linha(activity, 0).findViewById(R.id.c_h_usuariozona).getVisibility());
    }

    @Test
    public void paisagemMostraAColunaDaZona() {
        // Switches the device to landscape before the activity is built.
        RuntimeEnvironment.setQualifiers("+land");
        sessao("1", "10", 501);
        AlarmesActivity activity = Robolectric.buildActivity(AlarmesActivity.class).setup().get();
        // One round is enough: only the first row is inspected.
        executaServicos();

        View linha = linha(activity, 0);
        assertEquals(View.VISIBLE, linha.findViewById(R.id.c_h_usuariozona).getVisibility());
        assertEquals(View.VISIBLE, linha.findViewById(R.id.historico_usuario_zona).getVisibility());
        assertEquals(View.GONE, linha.findViewById(R.id.historico_usuario_zona2).getVisibility());
    }

    @Test
    public void contaSemAlarmesMostraUmaLinhaCentralizada() {
        // OS 502's account has no alarms.
        sessao("1", "10", 502);
        AlarmesActivity activity = Robolectric.buildActivity(AlarmesActivity.class).setup().get();
        rolaAteOFim(activity);

        assertEquals(1, lista(activity).getAdapter().getCount());
        TextView evento = linha(activity, 0).findViewById(R.id.historico_evento);
        assertEquals("Não há eventos para esta conta", evento.getText().toString());
        // The message row hides the day column.
        assertEquals(View.GONE, linha(activity, 0).findViewById(R.id.historico_dia).getVisibility());
    }

    @Test
    public void redirecionamentoMigracaoEErroFecham() {
        // OS 601 is kept on another server, 701's company is migrating, 999 does not exist.
        int[] oss = {601, 701, 999};
        String[] mensagens = {"Falha ao processar requisição! Por favor, tente novamente!",
                "Os dados da sua empresa estão sendo migrados. Tente novamente mais tarde.", "Erro ao carregar os alarmes"};
        for (int i = 0; i < oss.length; i++) {
            // Cleared between rounds so idServidorEmpresa saved by the redirect round does not
            // remain for the next ones.
            app.getSharedPreferences("DataFile", 0).edit().clear().commit();
            sessao("1", "10", oss[i]);
            AlarmesActivity activity = Robolectric.buildActivity(AlarmesActivity.class).setup().get();
            executaServicos();
            assertEquals(mensagens[i], ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // Only the redirect reply, for OS 601, stores an idServidorEmpresa, "2"; the other two
            // leave none.
            assertEquals(i == 0 ? "2" : null, app.getSharedPreferences("DataFile", 0).getString("idServidorEmpresa", null));
        }
    }
}
