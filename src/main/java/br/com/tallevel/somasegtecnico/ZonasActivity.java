/*
 * Shows the zones of the logged-in account in a list, with each zone's partition, number, name and
 * sensor count, and opens a dialog with the sensor details when a row with sensors is tapped.
 * onCreate reads the login state and ids from the "DataFile" preferences, registers one local
 * broadcast receiver for two actions and builds the list adapter. Each onResume starts HttpService
 * with the zones URL and the ids. The service's JSON answer comes back as a broadcast, and the
 * receiver rebuilds the shared itensLista from it and then hides the progress bar. The flags
 * contaParticionada and temZona, set by the receiver, decide which columns getView shows; a push
 * broadcast carrying an idOs shows an assignment dialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZonasActivity extends AppCompatActivity {

    private View viewZonas;
    private LinearLayout headerZonas;
    private ProgressBar progressBar;
    /**
     * Filled by VerificaLogin from preferences and sent with every request; stays null when the
     * preferences have no "idEmpresa" key.
     */
    private String idEmpresa;
    /**
     * Defaults to 0 when the preferences have no "idOs" key.
     */
    private int idOs;
    /**
     * Set from each OK response; when false, both the header partition column and each row's
     * partition text are hidden.
     */
    private boolean contaParticionada;
    /**
     * Reassigned on every getView call, so these hold only the views of the row built most
     * recently.
     */
    private TextView particao, numero, nome, qtdSensores;
    /**
     * False whenever the list holds a single message row instead of real zones; getView then hides
     * the number and partition and centers the name.
     */
    private boolean temZona = true;
    /**
     * Backing list of mAdapter; the receiver changes it in place and then calls
     * notifyDataSetChanged, so it must never be replaced by a new list.
     */
    private ArrayList<Zona> itensLista;
    private ListView listZonas;
    private ArrayAdapter<Zona> mAdapter;
    /**
     * Non-null while registered; onDestroy sets it back to null after unregistering.
     */
    public HttpReceiver mHttpReceiver;
    /**
     * Kept in a field so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog modalMessage;
    private AlertDialog modalSensores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zonas);
        viewZonas = findViewById(R.id.view_zonas);
        headerZonas = findViewById(R.id.header_zonas);
        progressBar = findViewById(R.id.progressbar_zonas);
        listZonas = findViewById(R.id.listview_zonas);
        // The content stays hidden behind the progress bar until the first broadcast answer
        // arrives.
        showProgress(true);
        if (!VerificaLogin()) {
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            // CLEAR_TOP removes any activities above an existing LoginActivity in the task, so the
            // user lands on that instance.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
        // A single receiver instance is registered for both actions, and one unregisterReceiver
        // call in onDestroy removes both registrations.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_ZONAS);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
            IntentFilter filterPush = new IntentFilter(Constants.ACTION_RECEIVE_PUSH);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterPush);
        }
        itensLista = new ArrayList<Zona>();
        mAdapter = new ArrayAdapter<Zona>(this, R.layout.list_zonas, itensLista) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call and convertView is ignored, so GONE states
                // and gravity set for one row never carry over to another.
                convertView = getLayoutInflater().inflate(R.layout.list_zonas, parent, false);
                particao = convertView.findViewById(R.id.particao_zona);
                numero = convertView.findViewById(R.id.numero_zona);
                nome = convertView.findViewById(R.id.nome_zona);
                qtdSensores = convertView.findViewById(R.id.qtd_sensores);
                // Example: a partitioned account with zones shows all columns; a non-partitioned
                // account hides only the partition; with temZona false, both partition and number
                // are hidden and the message text is centered.
                if (!contaParticionada || !temZona) {
                    particao.setVisibility(View.GONE);
                    if (!temZona) {
                        numero.setVisibility(View.GONE);
                        nome.setGravity(Gravity.CENTER);
                    }
                }
                Zona zona = itensLista.get(position);
                particao.setText(zona.getNomeParticao());
                numero.setText(zona.getNumero());
                nome.setText(zona.getNome());
                // A zero count shows an empty cell, which keeps message rows without sensors
                // blank.
                qtdSensores.setText(zona.getQtdTotalSensores() > 0 ? String.valueOf(zona.getQtdTotalSensores()) : "");
                return convertView;
            }
        };
        listZonas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Zona zona = itensLista.get(position);
                // Rows whose sensor total is zero ignore taps, so an empty sensor dialog never
                // opens.
                if (zona.getQtdTotalSensores() > 0) CriaModalSensores(position);
            }
        });
        listZonas.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asking again on every resume refreshes the list each time the user returns; the receiver
        // clears the old rows first.
        CriaServiceHttp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            // An IllegalStateException from unregistering is only logged, and mHttpReceiver then
            // stays non-null.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException io) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
        // Dialogs still showing are dismissed, because a window left open after the activity is
        // destroyed leaks it.
        if ((modalSensores != null) && modalSensores.isShowing()) modalSensores.dismiss();
        if ((modalMessage != null) && modalMessage.isShowing()) modalMessage.dismiss();
    }

    /**
     * Returns true only when "Logado" exists and equals 1, and as a side effect loads idEmpresa
     * and idOs; a missing key, any other value or an exception gives false.
     */
    public boolean VerificaLogin() {
        try {
            SharedPreferences settings = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if (settings.contains("Logado")) {
                int logado = settings.getInt("Logado", 0);
                if (logado == 1) {
                    if (settings.contains("idEmpresa")) {
                        idEmpresa = settings.getString("idEmpresa", "");
                    }
                    if (settings.contains("idOs")) {
                        idOs = settings.getInt("idOs", 0);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
        return false;
    }

    private void CriaServiceHttp() {
        // When offline, only a toast is shown and the progress bar stays up until a later resume
        // finds a network.
        if (isOnline()) {
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction(Constants.ACTION_SEND_HTTP_ZONAS);
            intent.putExtra("Url", Constants.URL_SOMASEG_ZONAS);
            intent.putExtra("Host", Constants.HOST);
            intent.putExtra("DbUsername", Constants.DBUSERNAME);
            intent.putExtra("DbPassword", Constants.DBPASSWORD);
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idOs", idOs);
            // The result does not come back here; HttpService answers with the
            // ACTION_RECEIVE_HTTP_ZONAS broadcast handled by HttpReceiver.
            getApplicationContext().startService(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Treated as offline when there is no active network or when it is not yet connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        /**
         * Runs on the main thread for local broadcasts, so it can change itensLista and the views
         * directly.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ACTION_RECEIVE_HTTP_ZONAS.equals(action)) {
                // Each response replaces the rows of the previous one, since onResume asks again.
                itensLista.clear();
                JSONObject json = null;
                String result = intent.getStringExtra("HttpResult");
                // A null or empty result skips parsing and goes to the error row in the last else
                // branch.
                if (result != null && !result.isEmpty()) {
                    try {
                        json = new JSONObject(result);
                        // getString throws when "message" is missing, which sends the response to
                        // the catch below and its error row.
                        String message = json.getString("message");
                        if (message.equals("OK")) {
                            contaParticionada = json.getBoolean("contaParticionada");
                            if (!contaParticionada) {
                                // The header column is only ever hidden here, never shown again
                                // within this activity.
                                View view = headerZonas.findViewById(R.id.header_particao_zonas);
                                view.setVisibility(View.GONE);
                            }
                            // The loop runs to countZonas rather than zonas.length(); a count
                            // larger than the array makes getJSONObject throw, which the outer
                            // catch handles by appending the error row.
                            int countZonas = json.getInt("countZonas");
                            if (countZonas > 0) {
                                // existem zonas para esta conta
                                JSONArray zonas = json.getJSONArray("zonas");
                                temZona = true;
                                for (int i = 0; i < countZonas; i++) {
                                    JSONObject obj = zonas.getJSONObject(i);
                                    Zona zona = new Zona();
                                    zona.setNomeParticao(obj.getString("particao"));
                                    zona.setNumero(obj.getString("numero"));
                                    zona.setNome(obj.getString("nome"));
                                    int qtdTotalSensores = 0;
                                    ArrayList<Sensores> itensListaSensores = new ArrayList<>();
                                    // A zone without a "sensores" array, or with a malformed
                                    // sensor, is still added; its total is reset to 0, but sensors
                                    // parsed before the failure stay in its list.
                                    try {
                                        JSONArray sensores = obj.getJSONArray("sensores");
                                        if (sensores.length() > 0) {
                                            for (int j = 0; j < sensores.length(); j++) {
                                                JSONObject json_sensor = sensores.getJSONObject(j);
                                                Sensores sensor = new Sensores();
                                                sensor.setQuantidade(json_sensor.getInt("quantidade"));
                                                sensor.setDescricao(json_sensor.getString("descricao"));
                                                sensor.setLocal(json_sensor.getString("local"));
                                                sensor.setTipo(json_sensor.getString("tipo"));
                                                itensListaSensores.add(sensor);
                                                // Example: sensors with quantidade 2 and 3 give a
                                                // total of 5, which is the number shown in the
                                                // zone's row.
                                                qtdTotalSensores += sensor.getQuantidade();
                                            }
                                        }

                                    } catch (Exception ex) {
                                        System.out.println("Falha ao recuperar sensores da zona");
                                        qtdTotalSensores = 0;
                                    }
                                    zona.setSensores(itensListaSensores);
                                    zona.setQtdTotalSensores(qtdTotalSensores);
                                    itensLista.add(zona);
                                }
                                mAdapter.notifyDataSetChanged(); //Informar que o ArrayAdapter houve alteração
                                // Hiding the progress bar after notifying lets the list appear
                                // with its rows already bound.
                                showProgress(false);
                            } else {
                                // ainda não há zonas para esta conta
                                temZona = false;
                                // A placeholder zone with only a name stands in as the single row,
                                // and temZona false makes getView center it.
                                Zona zona = new Zona();
                                zona.setNome("Não há zonas para esta conta");
                                itensLista.add(zona);
                                mAdapter.notifyDataSetChanged(); //Informar que o ArrayAdapter houve alteração
                                showProgress(false);
                            }
                        } else if (message.equals("REDIRECT")) {
                            // The REDIRECT response is passed on to Utils.salvarDadosServidor
                            // before the user is told to try again.
                            Utils.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao processar requisição! Por favor, tente novamente!");
                            temZona = false;
                            Zona zona = new Zona();
                            zona.setNome("Erro ao carregar as zonas");
                            itensLista.add(zona);
                            mAdapter.notifyDataSetChanged(); //Informar que o ArrayAdapter houve alteração
                            showProgress(false);
                        } else if (message.equals("MIGRANDO")) {
                            String error_message = "No momento seu acesso está indisponível";
                            // The server's own error_message is used when present, otherwise the
                            // default text above.
                            if (json.has("error_message")) {
                                error_message = json.getString("error_message");
                            }
                            temZona = false;
                            Zona zona = new Zona();
                            zona.setNome("Erro ao carregar as zonas");
                            itensLista.add(zona);
                            mAdapter.notifyDataSetChanged(); //Informar que o ArrayAdapter houve alteração
                            showProgress(false);
                            ShowToastMessage(error_message);
                        } else {
                            // erro ao recuperar os dados
                            temZona = false;
                            Zona zona = new Zona();
                            zona.setNome("Erro ao carregar as zonas");
                            itensLista.add(zona);
                            mAdapter.notifyDataSetChanged(); //Informar que o ArrayAdapter houve alteração
                            showProgress(false);
                            ShowToastMessage("Erro ao carregar as zonas");
                        }

                    } catch (Exception e) {
                        temZona = false;
                        Zona zona = new Zona();
                        zona.setNome("Erro ao carregar as zonas");
                        itensLista.add(zona);
                        mAdapter.notifyDataSetChanged(); //Informar que o ArrayAdapter houve alteração
                        showProgress(false);
                        ShowToastMessage("Erro ao carregar as zonas");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    // erro ao recuperar os dados
                    temZona = false;
                    Zona zona = new Zona();
                    zona.setNome("Erro ao carregar as zonas");
                    itensLista.add(zona);
                    mAdapter.notifyDataSetChanged(); //Informar que o ArrayAdapter houve alteração
                    showProgress(false);
                    ShowToastMessage("Erro ao carregar as zonas");
                }
            } else if (Constants.ACTION_RECEIVE_PUSH.equals(action)) {
                int idOS = intent.getIntExtra("idOs", 0);
                // A missing idOs extra reads as 0 and is ignored, so only a real id opens the
                // dialog.
                if (idOS != 0) {
                    modalMessage(idOS);
                }
            }
        }
    }

    private void ShowToastMessage(String txt) {
        // The application context lets the toast be created without holding a reference to the
        // activity.
        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * The content views and the progress bar always take opposite visibility, so exactly one of
     * the two is visible.
     */
    private void showProgress(boolean showProgress) {
        viewZonas.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        headerZonas.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        listZonas.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the sensors of the zone at index i in itensLista; any exception, such as a bad index,
     * gives a toast instead of a dialog.
     */
    private void CriaModalSensores(int i) {
        try {
            ArrayList<Sensores> itensListaModal = itensLista.get(i).getSensores();
            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent because the dialog becomes its container through setView.
            View viewModal = inflater.inflate(R.layout.modal_sensores, null);
            ListView listSensores = viewModal.findViewById(R.id.listview_sensores);
            listSensores.setAdapter(new ArrayAdapter<Sensores>(this, R.layout.list_sensores, itensListaModal) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each sensor row is inflated fresh, the same way as the zone rows.
                    convertView = getLayoutInflater().inflate(R.layout.list_sensores, parent, false);
                    TextView qtd = convertView.findViewById(R.id.qtd_sensor);
                    TextView descricao = convertView.findViewById(R.id.descricao_sensor);
                    TextView local = convertView.findViewById(R.id.local_sensor);
                    TextView tipo = convertView.findViewById(R.id.tipo_sensor);
                    Sensores sensores = itensListaModal.get(position);
                    descricao.setText(sensores.getDescricao());
                    local.setText(sensores.getLocal());
                    tipo.setText(sensores.getTipo());
                    qtd.setText(String.valueOf(sensores.getQuantidade()));
                    return convertView;
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The zone name becomes the dialog title, and the list below it shows quantity,
            // description, location and type.
            builder.setTitle(itensLista.get(i).getNome());
            builder.setView(viewModal);
            builder.setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Remember, create doesn't show the dialog
            modalSensores = builder.create();
            // Now we just show the dialog
            modalSensores.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Erro ao mostrar sensores da zona selecionada: " + ex.getMessage());
            ShowToastMessage("Erro ao mostrar sensores da zona selecionada");
        }
    }

    /**
     * Each call replaces the previous dialog stored in modalMessage, so onDestroy only dismisses
     * the latest one.
     */
    private void modalMessage(int idOs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
        builder.setMessage("A OS " + idOs + " foi atribuída a você!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the field, which at that point refers to the dialog created
                // most recently.
                modalMessage.dismiss();
            }
        });
        // Remember, create doesn't show the dialog
        modalMessage = builder.create();
        // Now we just show the dialog
        modalMessage.show();
    }

}
