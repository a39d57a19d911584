package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class LoginActivityTest extends TesteComServidor {

    private LoginActivity entra(String login, String senha) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        posicao(-23.55, -46.63);
        ((EditText) activity.findViewById(R.id.email)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(senha);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    @Test
    public void loginConhecidoAbreMainActivityEIniciaGps() {
        LoginActivity activity = entra("carlos", "alfa123");
        List<Intent> servicos = executaServicos();

        SharedPreferences dados = app.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        assertEquals(1, dados.getInt("Logado", 0));
        assertEquals("10", dados.getString("idTecnico", null));
        assertEquals(GpsService.class.getName(), servicos.get(servicos.size() - 1).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("-23.55", servidor.dados().optJSONArray("tecnicos").optJSONObject(0).optString("latitude"));
    }
}
