/*
 * Robolectric tests for the OS list. Each test writes a session, launches MainActivity and runs
 * the queued list request with executaServicos, then inspects the ListView adapter, whose items
 * are HashMaps. The tests cover opening the chosen OS, a push that shows a dialog and triggers a
 * new list request, and responses with no OS, which leave a single row holding the message.
 */
package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

public class MainActivityTest extends TesteComServidor {

    private ListView lista(MainActivity activity) {
        return activity.findViewById(R.id.listview_os);
    }

    @Test
    public void listaAsOsAbertasEAbreODetalheDaEscolhida() {
        sessao("1", "10", 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        executaServicos();

        ListView lista = lista(activity);
        // Two open OS come back for technician "10". Row 1 is the second one, and clicking it
        // stores 502 as the session idOs before DetalheActivity starts.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Escritório Contábil Lima", ((HashMap<?, ?>) lista.getAdapter().getItem(1)).get("cliente"));
        shadowOf(lista).performItemClick(1);

        assertEquals(502, app.getSharedPreferences("DataFile", Context.MODE_PRIVATE).getInt("idOs", 0));
        assertEquals(DetalheActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushEmPrimeiroPlanoMostraODialogoEPedeAListaDeNovo() {
        sessao("1", "10", 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        executaServicos();

        // A push broadcast for OS 510 arrives while the screen is in front; idling the looper
        // delivers it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.ACTION_RECEIVE_PUSH).putExtra("idOs", 510));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("A OS 510 foi atribuída a você!", mensagemDoDialogo());
        List<Intent> pedidos = executaServicos();
        // After the push, the first queued service is a new ACTION_SEND_HTTP_OS request, and the
        // rebuilt list still has the same two rows.
        assertEquals(Constants.ACTION_SEND_HTTP_OS, pedidos.get(0).getAction());
        assertEquals(2, lista(activity).getAdapter().getCount());
    }

    @Test
    public void respostasSemOsDeixamUmaLinhaComAMensagem() {
        // Empresa em migração, técnico sem OS aberta, empresa em outro servidor.
        String[][] casos = {{"3", "30", "Erro ao carregar as OSs"}, {"1", "99", "Não há OSs abertas"}, {"2", "20", "Erro ao carregar as OSs"}};
        for (String[] caso : casos) {
            sessao(caso[0], caso[1], 0);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            executaServicos();

            ListView lista = lista(activity);
            // Every case leaves exactly one row whose os_cliente text holds the message, and
            // clicking that row starts no activity.
            assertEquals(1, lista.getAdapter().getCount());
            TextView linha = lista.getAdapter().getView(0, null, lista).findViewById(R.id.os_cliente);
            assertEquals(caso[2], linha.getText().toString());
            shadowOf(lista).performItemClick(0);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // These checks run after the loop, so they reflect the last case, the company on another
        // server, whose redirection host is also stored.
        assertEquals("Falha ao processar requisição! Por favor, tente novamente!", ShadowToast.getTextOfLatestToast());
        assertEquals("banco-beta.interno", app.getSharedPreferences("DataFile", Context.MODE_PRIVATE).getString("hostRedirecionamento", null));
    }
}
