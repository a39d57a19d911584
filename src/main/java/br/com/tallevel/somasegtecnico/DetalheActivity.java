/*
 * Shows one OS fetched from the server and leads to the four screens that work on it. onCreate
 * checks the session through VerificaLogin, which fills idEmpresa, idTecnico and idOs from the
 * "DataFile" preferences, then registers HttpReceiver for ACTION_RECEIVE_HTTP_DETALHE_OS. Each
 * onResume starts HttpService with those ids, and its reply comes back as a local broadcast whose
 * "HttpResult" JSON either fills the detail fields or closes the screen with a toast. The progress
 * view replaces the form from the moment a request is sent until a reply arrives.
 */
package br.com.tallevel.somasegtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * One OS: its details, and the way to the four screens that work on it. Opened from the list, or
 * by a push notification, whose OS id arrives only as push_idOs.
 */
public class DetalheActivity extends AppCompatActivity {
    /**
     * Session values copied by VerificaLogin and sent with every detail request.
     */
    private String idEmpresa;
    private String idTecnico;
    /**
     * Stays 0 when the preferences hold no "idOs"; the title then reads "OS 0".
     */
    private int idOs;
    private View mDetalheForm;
    private View mProgressView;
    public HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe);

        // Without a logged-in session the screen hands over to LoginActivity and finishes itself.
        if (!VerificaLogin()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // If LoginActivity is already in the back stack, the activities above it are cleared
            // instead of a second login screen being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        mDetalheForm = findViewById(R.id.detalhe_form);
        mProgressView = findViewById(R.id.progress_detalhe);
        // Must follow VerificaLogin, which is what sets idOs.
        setTitle("OS " + idOs);

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // The action carries no class-name suffix, unlike the list screen's reply, so this
            // receiver gets every detail reply sent on it.
            IntentFilter filter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_DETALHE_OS);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked again on every return, so the status shows what the other screens changed.
        CriaServiceHttp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                // Unregistering inside a try keeps onDestroy from failing if the receiver was
                // never registered with this manager.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * A push_idOs left by a notification becomes the session's idOs and is removed; otherwise the
     * idOs chosen in the list is used.
     */
    public boolean VerificaLogin() {
        try {
            // Same "DataFile" store that the list screen writes idOs into before opening this
            // screen.
            SharedPreferences preferencia = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);
            // A session counts only when "Logado" exists and equals 1; any other value sends the
            // user to login.
            if (preferencia.contains("Logado") && preferencia.getInt("Logado", 0) == 1) {
                idEmpresa = preferencia.getString("idEmpresa", "");
                idTecnico = preferencia.getString("idTecnico", "");
                if (preferencia.contains("push_idOs")) {
                    // commit writes synchronously, so the getInt below already sees the copied
                    // value; for example push_idOs 42 becomes idOs 42, and since push_idOs is
                    // removed, a later open from the list uses the list's choice.
                    preferencia.edit().putInt("idOs", preferencia.getInt("push_idOs", 0)).remove("push_idOs").commit();
                }
                idOs = preferencia.getInt("idOs", 0);
                return true;
            }
        } catch (Exception ex) {
            // Any failure reading the preferences is treated as no session.
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
        return false;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    private void ShowToastMessage(String mensagem) {
        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_SHORT).show();
    }

    private void showProgress(boolean show) {
        // Exactly one of the form and the spinner is visible at a time.
        mDetalheForm.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void CriaServiceHttp() {
        // Offline, only a toast is shown: no request goes out and the fields keep whatever they
        // last showed.
        if (isOnline()) {
            showProgress(true);
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction(Constants.ACTION_SEND_HTTP_DETALHE_OS);
            intent.putExtra("Url", Constants.URL_SOMASEG_DETALHE_OS);
            intent.putExtra("Host", Constants.HOST);
            intent.putExtra("DbUsername", Constants.DBUSERNAME);
            intent.putExtra("DbPassword", Constants.DBPASSWORD);
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idTecnico", idTecnico);
            intent.putExtra("idOs", idOs);
            // The reply arrives later through HttpReceiver, not as a return value.
            getApplicationContext().startService(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    public void abrirDescrever(View view) {
        // No extras go with the Intent; the opened screen does not get the OS from it.
        startActivity(new Intent(getApplicationContext(), DescreverActivity.class));
    }

    public void abrirAlarmes(View view) {
        startActivity(new Intent(getApplicationContext(), AlarmesActivity.class));
    }

    public void abrirZonas(View view) {
        startActivity(new Intent(getApplicationContext(), ZonasActivity.class));
    }

    public void abrirAssinar(View view) {
        EditText nome = findViewById(R.id.nome_assinante);
        // An empty signer name blocks navigation and marks the field instead.
        if (TextUtils.isEmpty(nome.getText().toString())) {
            nome.setError("Este campo é obrigatório");
            nome.requestFocus();
        } else {
            Intent intent = new Intent(getApplicationContext(), AssinarActivity.class);
            // The typed name travels as the "nomeAssinante" extra.
            intent.putExtra("nomeAssinante", nome.getText().toString());
            startActivity(intent);
        }
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hidden first, so the form comes back on every outcome, including the failures that
            // finish the screen.
            showProgress(false);
            // A missing extra or text that is not a JSON object makes the constructor below throw,
            // landing in the catch that closes the screen.
            String result = intent.getStringExtra("HttpResult");
            try {
                JSONObject json = new JSONObject(result);
                // getString throws when "message" is absent, which also ends in the catch.
                String message = json.getString("message");
                // optString gives an empty string for any missing field, so a partial OK reply
                // still shows the fields it has.
                if (message.equals("OK")) {
                    ((TextView) findViewById(R.id.detalhe_cliente)).setText(json.optString("cliente"));
                    ((TextView) findViewById(R.id.detalhe_endereco)).setText(json.optString("endereco"));
                    ((TextView) findViewById(R.id.detalhe_status)).setText(json.optString("status"));
                    ((TextView) findViewById(R.id.detalhe_motivo)).setText(json.optString("motivo"));
                    ((TextView) findViewById(R.id.detalhe_data)).setText(json.optString("dataAbertura"));
                } else if (message.equals("REDIRECT")) {
                    // The redirect data is saved so the next request can use it; this screen still
                    // closes and the user must open it again.
                    Utils.salvarDadosServidor(getApplicationContext(), json);
                    ShowToastMessage("Falha ao processar requisição! Por favor, tente novamente!");
                    finish();
                } else if (message.equals("MIGRANDO")) {
                    // The server's own error_message is preferred when the reply carries one.
                    ShowToastMessage(json.has("error_message") ? json.getString("error_message") : "No momento seu acesso está indisponível");
                    finish();
                } else {
                    // Any other message is treated as a failure and closes the screen.
                    ShowToastMessage("Erro ao carregar a OS");
                    finish();
                }
            } catch (Exception e) {
                ShowToastMessage("Erro ao carregar a OS");
                finish();
            }
        }
    }
}
