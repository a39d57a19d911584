/*
 * Robolectric tests for the OS detail screen. The first test stores a pending push OS id and
 * checks that it becomes the session OS and is removed from the preferences. It then clicks each
 * navigation button and reads the next started activity to see where each one leads. The second
 * test checks that the sign button needs a signer name, and that a failed OS load ends the screen
 * with a toast.
 */
package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DetalheActivityTest extends TesteComServidor {

    @Test
    public void pushIdOsViraAOsDaSessaoEAbreAsQuatroTelas() {
        // The session OS is 0 here, so only the stored push_idOs value supplies 501.
        sessao("1", "10", 0);
        SharedPreferences dados = app.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is stored before the activity is built.
        dados.edit().putInt("push_idOs", 501).commit();
        DetalheActivity activity = Robolectric.buildActivity(DetalheActivity.class).setup().get();
        executaServicos();

        assertEquals(501, dados.getInt("idOs", 0));
        assertFalse(dados.contains("push_idOs"));
        assertEquals("Padaria Pão Quente", ((TextView) activity.findViewById(R.id.detalhe_cliente)).getText().toString());
        assertEquals("ABERTA", ((TextView) activity.findViewById(R.id.detalhe_status)).getText().toString());

        // The two arrays run in parallel: button i must open screen i. getNextStartedActivity
        // consumes each intent, so every pass checks only the click just made.
        int[] botoes = {R.id.detalhe_descrever, R.id.detalhe_alarmes, R.id.detalhe_zonas};
        Class<?>[] telas = {DescreverActivity.class, AlarmesActivity.class, ZonasActivity.class};
        for (int i = 0; i < botoes.length; i++) {
            activity.findViewById(botoes[i]).performClick();
            assertEquals(telas[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        ((EditText) activity.findViewById(R.id.nome_assinante)).setText("João da Silva");
        activity.findViewById(R.id.detalhe_assinar).performClick();
        // The name typed into the field travels to the signature screen as the nomeAssinante
        // extra.
        Intent assinar = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssinarActivity.class.getName(), assinar.getComponent().getClassName());
        assertEquals("João da Silva", assinar.getStringExtra("nomeAssinante"));
    }

    @Test
    public void semNomeNaoAbreAAssinaturaEErroFechaATela() {
        sessao("1", "10", 999);
        DetalheActivity activity = Robolectric.buildActivity(DetalheActivity.class).setup().get();
        // The click comes before executaServicos, so the name check runs while the OS load is
        // still pending.
        activity.findViewById(R.id.detalhe_assinar).performClick();
        assertEquals("Este campo é obrigatório", ((EditText) activity.findViewById(R.id.nome_assinante)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());

        executaServicos();
        // Running the queued load for OS 999 gives the error toast and finishes the activity.
        assertEquals("Erro ao carregar a OS", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
