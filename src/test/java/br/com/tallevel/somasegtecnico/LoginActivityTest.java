/*
 * Robolectric tests for the login screen. abre grants location and launches LoginActivity. entra
 * also supplies a location fix and submits credentials through preenche. executaServicos then runs
 * the queued requests and returns their service intents. The cases cover a successful login, a
 * saved session skipping the form, a login redirected to another server, server-side errors, the
 * GPS provider being turned off while the screen is open, and input that must stop before any
 * service starts. Results are read from the DataFile preferences, the next started activity or
 * service, toasts and the server's data.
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
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginActivityTest extends TesteComServidor {

    private LoginActivity abre() {
        permiteLocalizacao();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void preenche(LoginActivity activity, String login, String senha) {
        ((EditText) activity.findViewById(R.id.email)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(senha);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    private LoginActivity entra(String login, String senha) {
        LoginActivity activity = abre();
        // The fix comes after launch and before the click, so the login request has a position to
        // send.
        posicao(-23.55, -46.63);
        preenche(activity, login, senha);
        return activity;
    }

    private SharedPreferences dados() {
        return app.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
    }

    @Test
    public void loginConhecidoAbreMainActivityEIniciaGps() {
        LoginActivity activity = entra("carlos", "alfa123");
        List<Intent> servicos = executaServicos();

        assertEquals(1, dados().getInt("Logado", 0));
        assertEquals("10", dados().getString("idTecnico", null));
        // The last intent returned is GpsService, so GPS starts only after the login requests in
        // this flow.
        assertEquals(GpsService.class.getName(), servicos.get(servicos.size() - 1).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The position given in entra, -23.55, ends up on the technician's record on the server as
        // a string.
        assertEquals("-23.55", servidor.dados().optJSONArray("tecnicos").optJSONObject(0).optString("latitude"));
    }

    @Test
    public void sessaoSalvaVaiDiretoParaMainActivity() {
        // With a saved session the form is skipped: both MainActivity and GpsService are started
        // straight from launch.
        sessao("1", "10", 0);
        LoginActivity activity = abre();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loginRedirecionadoEnviadoDeNovoAoNovoServidorCompleta() {
        LoginActivity activity = entra("paulo", "beta123");
        List<Intent> servicos = executaServicos();

        // The redirection data from the answer is stored and the login completes with technician
        // "20" and MainActivity. The whole flow takes three service intents.
        assertEquals(3, servicos.size());
        assertEquals("banco-beta.interno", dados().getString("hostRedirecionamento", null));
        assertEquals("2", dados().getString("idServidorEmpresa", null));
        assertEquals("127.0.0.1:18443", dados().getString("urlRedirecionamento", null));
        assertEquals("20", dados().getString("idTecnico", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errosDoServidorMostramMensagemReabilitamOFormularioELimpamOServidor() {
        // A senha errada e a empresa em migração voltam com a mensagem do servidor.
        String[][] casos = {{"carlos", "errada", "Login ou senha inválidos"},
                {"rita", "gama123", "Os dados da sua empresa estão sendo migrados. Tente novamente mais tarde."}};
        for (String[] caso : casos) {
            // Redirection values are stored before each case so the test can check that an error
            // clears idServidorEmpresa.
            dados().edit().putString("idServidorEmpresa", "1").putString("hostRedirecionamento", "10.0.0.151")
                    .putString("urlRedirecionamento", "127.0.0.1:18443").commit();
            LoginActivity activity = entra(caso[0], caso[1]);
            executaServicos();

            assertEquals(caso[2], ShadowToast.getTextOfLatestToast());
            // The button is enabled again and no Logado flag remains, so the user can retry from a
            // clean state.
            assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());
            assertFalse(dados().contains("idServidorEmpresa"));
            assertFalse(dados().contains("Logado"));
        }
    }

    @Test
    public void gpsDesligadoComATelaAbertaNaoPedeDeNovoSemFimEVoltaAoReligar() {
        LoginActivity activity = abre();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is turned off while the screen is open. The loop runs at most 10
        // main-looper tasks, so a screen that kept posting new requests for the provider would
        // never reach idle, and the assert below would fail.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 10 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());

        // Turning the provider back on and giving a fix lets a normal login complete, so the
        // earlier off state left nothing blocking.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        posicao(-23.55, -46.63);
        preenche(activity, "carlos", "alfa123");
        executaServicos();
        assertEquals(1, dados().getInt("Logado", 0));
    }

    @Test
    public void camposVaziosSemPosicaoOuSemRedeNaoEnviamNada() {
        LoginActivity activity = abre();
        // Each empty field puts the error on its own EditText, and no service is started.
        preenche(activity, "", "alfa123");
        assertEquals("Este campo é obrigatório", ((TextView) activity.findViewById(R.id.email)).getError());
        preenche(activity, "carlos", "");
        assertEquals("Este campo é obrigatório", ((TextView) activity.findViewById(R.id.password)).getError());
        assertNull(shadowOf(app).getNextStartedService());

        // Sem posição ainda: o diálogo "Localização".
        preenche(activity, "carlos", "alfa123");
        // The dialog's title is read from the appcompat alertTitle view of the dialog that was
        // just shown.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Localização", ((TextView) dialogo.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());

        // A null active network stops the request even with a fix in place: the no-internet toast
        // appears and still no service starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        posicao(-23.55, -46.63);
        preenche(activity, "carlos", "alfa123");
        assertEquals("Sem internet disponível no momento", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
