/*
 * Shows an alarm history as an endlessly scrolling list, fetched page by page through HttpService
 * and delivered back by local broadcast. onCreate checks the saved login, registers one receiver
 * for both history replies and push messages, and builds the list; scrolling to the end calls
 * CriaServiceHttp, which sends the current contador cursor to the service. The receiver parses
 * each JSON reply, appends rows to itensLista, stores the new cursor and month, and drops the
 * footer when an empty page arrives. The paisagem flag, shared with the adapter, picks which
 * user/zone layout each row uses, and a push carrying an OS id opens a dialog.
 */
package br.com.tallevel.somasegtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmesActivity extends AppCompatActivity {
    /**
     * Service order id read from preferences in VerificaLogin and sent with every history request;
     * stays 0 when the preference is absent.
     */
    private int idOs;
    /**
     * One receiver instance serves both the history and push actions, so the single unregister in
     * onDestroy drops both registrations.
     */
    public HttpReceiver mHttpReceiver;
    private String idEmpresa;
    private String idTecnico;
    private ListView listAlarmes;
    /**
     * Backing list shared by the adapter and the receiver; each map is one row keyed by "dia",
     * "evento", "noParticao", "usuarioZona", "alarmeMensagem" and, on the first row of a month,
     * "mesAno".
     */
    private ArrayList<HashMap<String, String>> itensLista;
    private ArrayAdapter<HashMap<String, String>> mAdapter;
    /**
     * Paging cursor: starts at 0, is sent with each request and replaced by the "contador" value
     * of each successful reply, so the next request continues from the server's position.
     */
    private int contador;
    /**
     * Month of the last parsed alarm, kept across pages so a month label is added only when the
     * month changes, even when one month spans two replies.
     */
    private String mesAno = "";
    /**
     * Stays at the list end until the server returns an empty page or the device is found offline.
     */
    private View footerView;
    /**
     * True in landscape; read by getView to pick the user/zone layout.
     */
    private boolean paisagem;
    /**
     * Kept so the OK button and onDestroy can dismiss the push dialog.
     */
    private AlertDialog modalMessage;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmes);

        // Besides the check, this loads idEmpresa, idTecnico and idOs, which every request sends.
        if (!VerificaLogin()) {
            Intent mIntent = new Intent(getApplicationContext(), LoginActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            finish();
        }

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter mHttpFilter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_HISTORICO);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mHttpFilter);
            IntentFilter mPushFilter = new IntentFilter(Constants.ACTION_RECEIVE_PUSH);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mPushFilter);
        }

        // criaListaAlarme sends no request itself; all loading goes through the scroll listener's
        // onLoadMore.
        criaListaAlarme();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {

            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ist) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
        // A push dialog still showing would leak its window.
        if (modalMessage != null && modalMessage.isShowing()) modalMessage.dismiss();
    }

    /**
     * The offset is not used; the position comes from the contador field, which the receiver
     * updates after each reply.
     */
    public void customLoadMoreDataFromApi(int offset) {
        CriaServiceHttp();
    }

    private void criaListaAlarme() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paisagem = true;
        } else {
            paisagem = false;
        }
        listAlarmes = findViewById(R.id.list_alarmes);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated once and kept in a field, so both removeFooterView calls remove this same view.
        footerView = inflater.inflate(R.layout.list_footer, null, false);
        listAlarmes.addFooterView(footerView);
        itensLista = new ArrayList<>();
        // Adding to itensLista and calling notifyDataSetChanged is how the receiver makes new rows
        // appear.
        mAdapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.list_alarmes, itensLista) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh view is inflated on every call instead of reusing convertView, so
                // visibility and colour changes never carry over from another row and the branches
                // below can hide or recolour without resetting.
                View v = LayoutInflater.from(getContext()).inflate(R.layout.list_alarmes, parent, false);
                TextView h_dia = v.findViewById(R.id.historico_dia);
                TextView h_evento = v.findViewById(R.id.historico_evento);
                TextView h_particao = v.findViewById(R.id.historico_particao);
                TextView h_usuario_zona = v.findViewById(R.id.historico_usuario_zona);
                TextView h_usuario_zona2 = v.findViewById(R.id.historico_usuario_zona2);
                TextView h_mes = v.findViewById(R.id.textView);
                TextView c_usuario_zona = v.findViewById(R.id.c_h_usuariozona);
                LinearLayout h_m_historico = v.findViewById(R.id.menu_historico);

                HashMap<String, String> itemAlarme = itensLista.get(position);

                // Only the first row keeps the header menu; every other row hides it.
                if (position != 0) {
                    h_m_historico.setVisibility(View.GONE);
                }

                // An empty "dia" marks the placeholder row added when the account has no events:
                // only the event text is shown, centred, and the divider of the whole list is
                // removed.
                if(!itemAlarme.get("dia").equals("")) {
                    h_dia.setText(itemAlarme.get("dia"));
                    h_evento.setText(itemAlarme.get("evento"));
                    h_particao.setText(itemAlarme.get("noParticao"));
                    h_usuario_zona.setText(itemAlarme.get("usuarioZona"));
                    h_usuario_zona2.setText(itemAlarme.get("usuarioZona"));
                } else {
                    h_dia.setVisibility(View.GONE);
                    h_particao.setVisibility(View.GONE);
                    h_usuario_zona.setVisibility(View.GONE);
                    h_usuario_zona2.setVisibility(View.GONE);
                    h_evento.setText(itemAlarme.get("evento"));
                    h_evento.setGravity(Gravity.CENTER);
                    listAlarmes.setDivider(null);
                }

                // Rows with "A" are red; all others, including the placeholder that has no such
                // key, are blue.
                if (itemAlarme.containsKey("alarmeMensagem") && itemAlarme.get("alarmeMensagem").equals("A")) {
                    h_dia.setTextColor(Color.RED);
                    h_evento.setTextColor(Color.RED);
                    h_particao.setTextColor(Color.RED);
                    h_usuario_zona.setTextColor(Color.RED);
                    h_usuario_zona2.setTextColor(Color.RED);
                } else {
                    h_dia.setTextColor(Color.BLUE);
                    h_evento.setTextColor(Color.BLUE);
                    h_particao.setTextColor(Color.BLUE);
                    h_usuario_zona.setTextColor(Color.BLUE);
                    h_usuario_zona2.setTextColor(Color.BLUE);
                }

                // Only the first alarm of each new month carries "mesAno", so the month label
                // appears once per month.
                if (itemAlarme.containsKey("mesAno")) {
                    h_mes.setText(itemAlarme.get("mesAno"));
                    h_mes.setVisibility(View.VISIBLE);
                }

                // Landscape shows usuarioZona in its own column with its caption; portrait hides
                // both and shows the second copy instead, unless the value is empty.
                if (paisagem) {
                    h_usuario_zona.setVisibility(View.VISIBLE);
                    h_usuario_zona2.setVisibility(View.GONE);
                    c_usuario_zona.setVisibility(View.VISIBLE);
                } else {
                    h_usuario_zona.setVisibility(View.GONE);
                    c_usuario_zona.setVisibility(View.GONE);
                    if (itemAlarme.containsKey("usuarioZona") && itemAlarme.get("usuarioZona").equals("")) {
                        h_usuario_zona2.setVisibility(View.GONE);
                    } else {
                        h_usuario_zona2.setVisibility(View.VISIBLE);
                    }
                }

                return v;
            }
        };
        listAlarmes.setAdapter(mAdapter);

        // Each load request from the scroll listener triggers one HTTP call.
        listAlarmes.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {

                customLoadMoreDataFromApi(page);
                return true;
            }
        });
        // The first request starts at the beginning of the history.
        contador = 0;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            paisagem = true;
        } else {
            paisagem = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when the "Logado" int in the "DataFile" preferences equals 1; ids missing
     * from the file keep their previous values (null or 0), and any exception shows a toast and
     * counts as logged out.
     */
    public boolean VerificaLogin() {
        String LOGADO = "Logado";
        String DATA_FILE = "DataFile";
        String ID_EMPRESA = "idEmpresa";
        String ID_TECNICO = "idTecnico";
        String ID_OS = "idOs";

        try {
            Context mContext = getApplicationContext();
            SharedPreferences sharedPref = mContext.getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE);
            if (sharedPref.contains(LOGADO) && (sharedPref.getInt(LOGADO, 0) == 1)) {

                if (sharedPref.contains(ID_EMPRESA)) {
                    idEmpresa = sharedPref.getString(ID_EMPRESA, "");
                }

                if (sharedPref.contains(ID_TECNICO)) {
                    idTecnico = sharedPref.getString(ID_TECNICO, "");
                }

                if (sharedPref.contains(ID_OS)) {
                    idOs = sharedPref.getInt(ID_OS, 0);
                }

                return true;
            } else return false;
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void ShowToastMessage(String mensagem) {
        Toast toast = Toast.makeText(getApplicationContext(),
                mensagem, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Sends the database credentials, idEmpresa, idOs and the contador cursor; the reply comes
     * back as ACTION_RECEIVE_HTTP_HISTORICO to HttpReceiver.
     */
    private void CriaServiceHttp() {
        if (isOnline()) {
            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            mIntent.setAction(Constants.ACTION_SEND_HTTP_HISTORICO);
            mIntent.putExtra("Url", Constants.URL_SOMASEG_HISTORICO);
            mIntent.putExtra("Host", Constants.HOST);
            mIntent.putExtra("DbUsername", Constants.DBUSERNAME);
            mIntent.putExtra("DbPassword", Constants.DBPASSWORD);
            mIntent.putExtra("idEmpresa", idEmpresa);
            mIntent.putExtra("idOS", idOs);
            mIntent.putExtra("contador", contador);
            getApplicationContext().startService(mIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
            // Offline, no request is sent and the footer is dropped from the list end.
            listAlarmes.removeFooterView(footerView);
        }
    }

    private void modalMessage(int idOs) {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        mAlertDialog.setTitle("Central informa");
        mAlertDialog.setMessage("A OS " + idOs + " foi atribuída a você!");
        mAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the field, which points to the most recently created dialog.
                modalMessage.dismiss();
            }
        });
        modalMessage = mAlertDialog.create();
        modalMessage.show();
    }

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            if (Constants.ACTION_RECEIVE_HTTP_HISTORICO.equals(mAction)) {
                String mRetorno = intent.getStringExtra("HttpResult");
                if (mRetorno != "") {
                    try {
                        JSONObject mResultadoJson = new JSONObject(mRetorno);
                        String mResultado = mResultadoJson.getString("message");
                        if (mResultado.equals("OK")) {
                            // countAlarmes, not the array length, bounds the loop; if it exceeds
                            // the array, getJSONObject throws JSONException and the catch below
                            // closes the screen.
                            int countAlarmes = mResultadoJson.getInt("countAlarmes");
                            // Stored before parsing, so the next scroll request sends the server's
                            // new position.
                            contador = mResultadoJson.getInt("contador");
                            HashMap<String, String> map = new HashMap<>();
                            if (countAlarmes > 0) {
                                JSONArray allAlarmes =
                                        mResultadoJson.getJSONArray("alarmes");
                                List<HashMap<String, String>> listaAlarmes = new ArrayList<>();
                                for (int i = 0; i < countAlarmes; i++) {
                                    JSONObject alarmeJson = allAlarmes.getJSONObject(i);
                                    HashMap<String, String> map2 = new HashMap<>();
                                    // Example: three alarms in months M, M, N get "mesAno" on the
                                    // first and third only.
                                    if (!alarmeJson.getString("mesAno").equals(mesAno)) {
                                        mesAno = alarmeJson.getString("mesAno");
                                        map2.put("mesAno", alarmeJson.getString("mesAno"));
                                    }
                                    map2.put("alarmeMensagem", alarmeJson.getString("alarmeMensagem"));
                                    map2.put("dia", alarmeJson.getString("dataRecepcao"));
                                    map2.put("evento", alarmeJson.getString("evento"));
                                    map2.put("noParticao", alarmeJson.getString("noParticao"));
                                    map2.put("usuarioZona", alarmeJson.getString("usuarioZona"));
                                    // Index i always equals the list size here, so this appends in
                                    // order.
                                    listaAlarmes.add(i, map2);
                                }
                                // Rows are added only after the whole page parsed, so a parse
                                // error adds no partial page.
                                itensLista.addAll(listaAlarmes);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // An empty page means no more history, so the footer goes; with
                                // contador still 0 the account has no events at all and the
                                // placeholder row is shown.
                                listAlarmes.removeFooterView(footerView);
                                if (contador == 0) {
                                    map.put("dia", "");
                                    map.put("evento", "Não há eventos para esta conta");
                                    itensLista.add(map);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } else if (mResultado.equals("REDIRECT")) {
                            // The whole reply is handed to Utils.salvarDadosServidor, then the
                            // screen closes so the user can retry.
                            Utils.salvarDadosServidor(getApplicationContext(), mResultadoJson);
                            ShowToastMessage("Falha ao processar requisição! Por favor, tente novamente!");
                            finish();
                        } else if (mResultado.equals("MIGRANDO")) {
                            String mMensagem;
                            // Uses the server's message when present, the default text otherwise.
                            if (mResultadoJson.has("error_message")) {
                                mMensagem = mResultadoJson.getString("error_message");
                            } else {
                                mMensagem = "No momento seu acesso está indisponível";
                            }
                            ShowToastMessage(mMensagem);
                            finish();
                        } else {
                            ShowToastMessage("Erro ao carregar os alarmes");
                            finish();
                        }
                    } catch (Exception ie) {
                        ie.printStackTrace();
                        ShowToastMessage("Erro ao carregar os alarmes");
                        System.out.println(ie.getMessage());
                        finish();
                    }
                } else {
                    ShowToastMessage("Erro ao carregar os alarmes");
                    finish();
                }
            } else if (Constants.ACTION_RECEIVE_PUSH.equals(mAction)) {
                // 0 is the default when the extra is missing, so no dialog opens without a real OS
                // id.
                int idOs = intent.getIntExtra("idOs", 0);
                if (idOs != 0) {
                    modalMessage(idOs);
                }
            }
        }
    }
}
