/*
 * Lists the technician's open OSs from the server and reacts to pushes that assign a new one.
 * onCreate checks the session, registers a single HttpReceiver for two actions (the HTTP reply,
 * suffixed with this class's simple name, and ACTION_RECEIVE_PUSH), and binds itensLista to an
 * adapter that draws each map as a row. onResume asks HttpService for OSs with status "ABERTA";
 * the reply rebuilds itensLista from its "os" array or leaves one message row. A push with a
 * non-zero idOs shows a dialog and asks again. Tapping an OS row commits its idOs to "DataFile"
 * before opening DetalheActivity.
 */
package br.com.tallevel.somasegtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The technician's open OSs. Tapping one stores its idOs in the session and opens DetalheActivity.
 * The list is asked again each time the screen comes back and after a push.
 */
public class MainActivity extends AppCompatActivity {
    private String idEmpresa;
    private String idTecnico;
    private ListView listOs;
    private View mProgressView;
    /**
     * Each map holds "idOs", "cliente" and "endereco" for an OS, or only "cliente" for the message
     * row; the adapter reads this same list.
     */
    private ArrayList<HashMap<String, String>> itensLista;
    private ArrayAdapter<HashMap<String, String>> mAdapter;
    public HttpReceiver mHttpReceiver;
    /**
     * Kept so the OK button and onDestroy can dismiss the dialog.
     */
    private AlertDialog modalMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (!VerificaLogin()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        listOs = findViewById(R.id.listview_os);
        mProgressView = findViewById(R.id.progress_main);

        // HttpService answers on RECEIVE_HTTP_OS plus the name sent as fragmentClassName.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // The suffix must match the "fragmentClassName" extra sent in CriaServiceHttp, here
            // "MainActivity", or the reply is never received.
            IntentFilter filter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_OS + getClass().getSimpleName());
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
            IntentFilter filterPush = new IntentFilter(Constants.ACTION_RECEIVE_PUSH);
            // The same receiver serves both filters; onReceive tells them apart by the Intent's
            // action.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterPush);
        }

        itensLista = new ArrayList<>();
        mAdapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.list_os, itensLista) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated each time, ignoring convertView, so visibility and gravity
                // changes made for a message row never carry over to an OS row.
                View v = getLayoutInflater().inflate(R.layout.list_os, parent, false);
                TextView numero = v.findViewById(R.id.os_numero);
                TextView cliente = v.findViewById(R.id.os_cliente);
                TextView endereco = v.findViewById(R.id.os_endereco);
                HashMap<String, String> itemOs = itensLista.get(position);
                // A row without idOs is the single message row: only its text, centred.
                if (itemOs.containsKey("idOs")) {
                    numero.setText("OS " + itemOs.get("idOs"));
                    endereco.setText(itemOs.get("endereco"));
                } else {
                    // Only the client text is left, which holds the message.
                    numero.setVisibility(View.GONE);
                    endereco.setVisibility(View.GONE);
                    cliente.setGravity(Gravity.CENTER);
                }
                cliente.setText(itemOs.get("cliente"));
                return v;
            }
        };
        listOs.setAdapter(mAdapter);
        listOs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The message row has no "idOs" and is ignored when tapped.
                HashMap<String, String> itemOs = itensLista.get(position);
                if (itemOs.containsKey("idOs")) {
                    SharedPreferences.Editor preferencia = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE).edit();
                    // idOs arrives from the server as a string and is stored as an int; a
                    // non-numeric value would throw here.
                    preferencia.putInt("idOs", Integer.parseInt(itemOs.get("idOs")));
                    // commit is synchronous, so DetalheActivity reads the new idOs when it starts.
                    preferencia.commit();
                    startActivity(new Intent(getApplicationContext(), DetalheActivity.class));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CriaServiceHttp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
        // A dialog still showing when the activity is destroyed is dismissed here.
        if (modalMessage != null && modalMessage.isShowing()) {
            modalMessage.dismiss();
        }
    }

    /**
     * Unlike the detail screen, this check reads only the company and technician ids.
     */
    public boolean VerificaLogin() {
        try {
            SharedPreferences preferencia = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);
            if (preferencia.contains("Logado") && preferencia.getInt("Logado", 0) == 1) {
                idEmpresa = preferencia.getString("idEmpresa", "");
                idTecnico = preferencia.getString("idTecnico", "");
                return true;
            }
        } catch (Exception ex) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
        return false;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void ShowToastMessage(String mensagem) {
        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_SHORT).show();
    }

    private void showProgress(boolean show) {
        listOs.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the list request; the result arrives through HttpReceiver under the suffixed action.
     */
    private void CriaServiceHttp() {
        if (isOnline()) {
            showProgress(true);
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction(Constants.ACTION_SEND_HTTP_OS);
            intent.putExtra("Url", Constants.URL_SOMASEG_OS);
            intent.putExtra("Host", Constants.HOST);
            intent.putExtra("DbUsername", Constants.DBUSERNAME);
            intent.putExtra("DbPassword", Constants.DBPASSWORD);
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idTecnico", idTecnico);
            // Only OSs with this status are requested.
            intent.putExtra("status", "ABERTA");
            intent.putExtra("fragmentClassName", getClass().getSimpleName());
            getApplicationContext().startService(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    // The list then holds only this message, drawn centred.
    private void mostraMensagem(String mensagem) {
        HashMap<String, String> map = new HashMap<>();
        map.put("cliente", mensagem);
        itensLista.add(map);
    }

    private void modalMessage(int idOs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
        // The assigned OS number from the push is shown in the message.
        builder.setMessage("A OS " + idOs + " foi atribuída a você!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                modalMessage.dismiss();
            }
        });
        modalMessage = builder.create();
        modalMessage.show();
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ACTION_RECEIVE_PUSH.equals(action)) {
                // A push without an idOs extra reads as 0 and is ignored.
                int idOs = intent.getIntExtra("idOs", 0);
                if (idOs != 0) {
                    modalMessage(idOs);
                    // Reloads the list so the newly assigned OS appears.
                    CriaServiceHttp();
                }
                // Push handling stops here, leaving the list and progress view untouched.
                return;
            }
            showProgress(false);
            // Cleared before parsing so every reply replaces the rows instead of adding to them.
            itensLista.clear();
            String result = intent.getStringExtra("HttpResult");
            try {
                JSONObject json = new JSONObject(result);
                String message = json.getString("message");
                if (message.equals("OK")) {
                    // The loop runs on countOs, not on the array's length: with countOs 3 and two
                    // entries, the third getJSONObject throws and the catch leaves only the error
                    // row.
                    int countOs = json.getInt("countOs");
                    JSONArray allOs = json.getJSONArray("os");
                    for (int i = 0; i < countOs; i++) {
                        JSONObject os = allOs.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        // getString throws if an OS lacks any of the three fields, which also
                        // falls to the catch.
                        map.put("idOs", os.getString("idOs"));
                        map.put("cliente", os.getString("cliente"));
                        map.put("endereco", os.getString("endereco"));
                        itensLista.add(map);
                    }
                    // An empty result shows a single row saying there are no open OSs.
                    if (countOs == 0) {
                        mostraMensagem("Não há OSs abertas");
                    }
                } else if (message.equals("REDIRECT")) {
                    // The redirect data is saved for the next request; this reply still shows the
                    // error row.
                    Utils.salvarDadosServidor(getApplicationContext(), json);
                    ShowToastMessage("Falha ao processar requisição! Por favor, tente novamente!");
                    mostraMensagem("Erro ao carregar as OSs");
                } else if (message.equals("MIGRANDO")) {
                    // The server's error_message is shown when present, otherwise a default text.
                    ShowToastMessage(json.has("error_message") ? json.getString("error_message") : "No momento seu acesso está indisponível");
                    mostraMensagem("Erro ao carregar as OSs");
                } else {
                    ShowToastMessage("Erro ao carregar as OSs");
                    mostraMensagem("Erro ao carregar as OSs");
                }
            } catch (Exception e) {
                // An empty or broken reply ends here.
                itensLista.clear();
                ShowToastMessage("Erro ao carregar as OSs");
                mostraMensagem("Erro ao carregar as OSs");
            }
            // Runs after every branch, including the catch, so the list always redraws.
            mAdapter.notifyDataSetChanged();
        }
    }
}
