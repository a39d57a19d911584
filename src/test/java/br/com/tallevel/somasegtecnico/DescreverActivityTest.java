/*
 * Robolectric tests for the OS description screen. Each test writes the session, grants location
 * and launches DescreverActivity, then uses executaServicos to run the load and send requests the
 * screen queues. posicao feeds a location fix, so the sent description carries coordinates. The
 * cases cover loading the stored text, editing and sending it, an empty field, a server error, and
 * moving through the lifecycle before any fix arrives.
 */
package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DescreverActivityTest extends TesteComServidor {

    /**
     * Permission is granted before setup() so it already holds while the lifecycle runs.
     */
    private DescreverActivity abre(int idOs) {
        sessao("1", "10", idOs);
        permiteLocalizacao();
        return Robolectric.buildActivity(DescreverActivity.class).setup().get();
    }

    private EditText campo(DescreverActivity activity) {
        return activity.findViewById(R.id.descricao);
    }

    @Test
    public void mostraADescricaoGuardadaEEnviaAEditadaComAPosicao() throws Exception {
        DescreverActivity activity = abre(501);
        // Until the queued load request runs, only the progress indicator shows and the form stays
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.descrever_progress1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.descrever_form).getVisibility());
        executaServicos();
        assertEquals("Verificar sensor da sala", campo(activity).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.descrever_form).getVisibility());

        // The fix is given after loading and before the click, so the request carries -22.9, which
        // the server stores as the string "-22.9".
        posicao(-22.9, -43.2);
        campo(activity).setText("Sensor da sala trocado");
        activity.findViewById(R.id.enviarButton).performClick();
        executaServicos();

        JSONObject os = servidor.dados().getJSONArray("os").getJSONObject(0);
        assertEquals("Sensor da sala trocado", os.getString("descricao"));
        assertEquals("-22.9", os.getString("latitudeDescricao"));
        assertEquals("Descrição salva com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sairAntesDeOGpsConectarNaoQuebra() {
        sessao("1", "10", 501);
        permiteLocalizacao();
        // The lifecycle is driven by hand: stop and restart with no fix yet, then a fix arrives,
        // then full teardown. The test passes as long as none of these steps throws.
        ActivityController<DescreverActivity> tela = Robolectric.buildActivity(DescreverActivity.class).create().start();
        tela.stop();
        tela.start().resume();
        posicao(-22.9, -43.2);
        tela.pause().stop().destroy();
    }

    @Test
    public void campoVazioNaoEnviaEErroMantemATela() {
        DescreverActivity activity = abre(999);
        executaServicos();
        campo(activity).setText("");
        activity.findViewById(R.id.enviarButton).performClick();
        // An empty field puts the error on the EditText, and getNextStartedService returning null
        // shows that no request was queued.
        assertEquals("Este campo é obrigatório", campo(activity).getError());
        assertEquals(null, shadowOf(app).getNextStartedService());

        campo(activity).setText("Qualquer coisa");
        activity.findViewById(R.id.enviarButton).performClick();
        executaServicos();
        // OS 999 makes the send fail: the button is enabled again and the activity stays open.
        assertEquals("Erro ao enviar descrição", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.enviarButton).isEnabled());
    }
}
