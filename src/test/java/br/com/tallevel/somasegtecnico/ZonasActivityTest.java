/*
 * Checks ZonasActivity against the server: the zones of an OS's account, the partition column
 * shown or hidden, a sensor dialog for each zone, a reload after the screen returns, and the
 * single message line shown when loading gives no zones. Each test stores a session with sessao,
 * opens the screen and runs executaServicos so the replies are loaded. It then reads list rows by
 * asking the adapter for views directly.
 */
package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ZonasActivityTest extends TesteComServidor {

    private ZonasActivity abre() {
        ZonasActivity activity = Robolectric.buildActivity(ZonasActivity.class).setup().get();
        // The list is read only after the services the screen started have run and their replies
        // have been handled.
        executaServicos();
        return activity;
    }

    private View linha(ZonasActivity activity, int posicao) {
        ListView lista = activity.findViewById(R.id.listview_zonas);
        // Builds the row straight from the adapter with no recycled view, so it shows the
        // adapter's data even if the ListView has not laid out its children.
        return lista.getAdapter().getView(posicao, null, lista);
    }

    private String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    @Test
    public void zonasDaContaParticionadaComSensoresNoDialogo() {
        // OS 501 is expected to belong to a partitioned account with three zones.
        sessao("1", "10", 501);
        ZonasActivity activity = abre();

        ListView lista = activity.findViewById(R.id.listview_zonas);
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_particao_zonas).getVisibility());
        assertEquals("2", texto(linha(activity, 2), R.id.particao_zona));
        assertEquals("3", texto(linha(activity, 0), R.id.qtd_sensores));
        // An empty sensor count marks the third zone, which has no sensors; clicking it below
        // opens no dialog.
        assertEquals("", texto(linha(activity, 2), R.id.qtd_sensores));

        shadowOf(lista).performItemClick(2);
        // No dialog has been shown yet in this test, so null proves the click on row 2 opened
        // nothing.
        assertEquals(null, ShadowDialog.getLatestDialog());
        shadowOf(lista).performItemClick(0);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sensores = dialogo.findViewById(R.id.listview_sensores);
        assertEquals(2, sensores.getAdapter().getCount());
        // Row 1 of the dialog's list is the account's second sensor.
        assertEquals("Magnético", texto(sensores.getAdapter().getView(1, null, sensores), R.id.descricao_sensor));
    }

    @Test
    public void voltarATelaRecarregaSemRepetirAsZonas() {
        sessao("1", "10", 501);
        ActivityController<ZonasActivity> tela = Robolectric.buildActivity(ZonasActivity.class).setup();
        executaServicos();
        // Runs a full pause, stop, restart, start and resume cycle. The second executaServicos
        // runs whatever reload that triggers, and the count must stay at 3 rather than 6.
        tela.pause().stop().restart().start().resume();
        executaServicos();
        assertEquals(3, ((ListView) tela.get().findViewById(R.id.listview_zonas)).getAdapter().getCount());
    }

    @Test
    public void contaSemParticaoEscondeAColuna() {
        // OS 502 is expected to belong to an account without partitions, so both the header and
        // each row's partition cell are GONE.
        sessao("1", "10", 502);
        ZonasActivity activity = abre();

        assertEquals(View.GONE, activity.findViewById(R.id.header_particao_zonas).getVisibility());
        assertEquals(View.GONE, linha(activity, 0).findViewById(R.id.particao_zona).getVisibility());
        assertEquals("Recepção", texto(linha(activity, 0), R.id.nome_zona));
    }

    @Test
    public void semZonasRedirecionamentoMigracaoEErroDaoUmaLinhaCentralizada() {
        // OS 601's account has no zones; its company is reached through the stored redirect.
        sessao("2", "20", 601);
        app.getSharedPreferences("DataFile", 0).edit().putString("urlRedirecionamento", "127.0.0.1:18443")
                .putString("hostRedirecionamento", "banco-beta.interno").putString("idServidorEmpresa", "2").commit();
        assertEquals("Não há zonas para esta conta", texto(linha(abre(), 0), R.id.nome_zona));

        int[] oss = {601, 701, 999};
        for (int idOs : oss) {
            // clear() removes the redirect keys stored above, so each case starts from a session
            // under company 1 alone.
            app.getSharedPreferences("DataFile", 0).edit().clear().commit();
            sessao("1", "10", idOs);
            View linha = linha(abre(), 0);
            assertEquals("Erro ao carregar as zonas", texto(linha, R.id.nome_zona));
            // The message row hides the zone number cell.
            assertEquals(View.GONE, linha.findViewById(R.id.numero_zona).getVisibility());
        }
    }
}
