/*
 * Captures a handwritten signature, saves it as a PNG, uploads it through HttpService and waits
 * for the server's reply. On create, the company, technician and order ids are read from the
 * "DataFile" preferences, and the user is sent to LoginActivity when the "Logado" flag is not 1.
 * enviar writes the PNG and stores its path, and CriaServiceHttp starts HttpService with that path
 * and the ids as extras. The reply comes back as a local broadcast to HttpReceiver, which deletes
 * the PNG and then closes the screen on "OK" or brings the form back. The same receiver shows a
 * dialog when a push broadcast announces a newly assigned order.
 */
package br.com.tallevel.somasegtecnico;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somasegtecnico.SignatureView.SignatureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_HOME;
import static android.view.KeyEvent.KEYCODE_MENU;
import static br.com.tallevel.somasegtecnico.Constants.ACTION_RECEIVE_HTTP_ASSINATURA;
import static br.com.tallevel.somasegtecnico.Constants.ACTION_RECEIVE_PUSH;
import static br.com.tallevel.somasegtecnico.Constants.ACTION_SEND_HTTP_ASSINATURA;
import static br.com.tallevel.somasegtecnico.Constants.DBPASSWORD;
import static br.com.tallevel.somasegtecnico.Constants.DBUSERNAME;
import static br.com.tallevel.somasegtecnico.Constants.HOST;
import static br.com.tallevel.somasegtecnico.Constants.IMAGE_PERMISSION;
import static br.com.tallevel.somasegtecnico.Constants.URL_SEND_ASSINATURA;

public class AssinarActivity extends AppCompatActivity {

    /**
     * Absolute path of the PNG written by enviar. CriaServiceHttp sends it as an extra, and
     * HttpReceiver deletes that file when the reply arrives. It stays null until the first send
     * attempt.
     */
    private String photoPath = null;
    /**
     * Button row that showProgress hides along with the canvas while an upload runs, so the
     * signature can't be edited or sent again mid-request.
     */
    private View mButtonForm;
    private View mProgressBar;
    private SignatureView signatureView;
    /**
     * Filled by VerificaLogin from preferences. Each field keeps its default (null or 0) when its
     * key is absent, and all are forwarded unchanged to HttpService.
     */
    private String idEmpresa;
    private String idTecnico;
    private int idOs;
    /**
     * Taken from the launching intent's "nomeAssinante" extra. It is null when the caller didn't
     * supply one, and is passed through to the upload as is.
     */
    private String nomeAssinante;

    /**
     * modalMessage holds only the new-order dialog. modalMensagem is shared by the permission and
     * confirmation dialogs, so each new dialog replaces the last one, and the button listeners
     * dismiss whatever dialog the field holds at click time.
     */
    private AlertDialog modalMessage;
    private AlertDialog modalMensagem;
    /**
     * Non-null while registered. onResume registers only when it is null, and onStop and onDestroy
     * clear it after unregistering, so one instance is not registered twice.
     */
    private HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assinar);

        // On a failed check, LoginActivity is started and finish is called, but onCreate still
        // runs to the end, so the views below are set up before the activity closes.
        if (!VerificaLogin()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        signatureView = findViewById(R.id.signature_view_assinar);
        signatureView.setPenColor(Color.BLACK);
        signatureView.setPenSize(5.0f);
        signatureView.setTamanhoFixo(true);
        signatureView.setEnableSignature(true);
        // The transparent background lets the layout's own background show behind the strokes.
        signatureView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        mButtonForm = findViewById(R.id.brn_form_assinar);
        mProgressBar = findViewById(R.id.progress_assinar);

        Intent intent = getIntent();
        nomeAssinante = intent.getStringExtra("nomeAssinante");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the storage permission prompt comes back if the user returns
        // without having granted it.
        CallPermissionUser();

        // One receiver is registered for both the upload reply and push broadcasts. Because onStop
        // unregisters it, neither is heard while the screen is stopped.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter(ACTION_RECEIVE_HTTP_ASSINATURA);
            LocalBroadcastManager.getInstance(AssinarActivity.this).registerReceiver(mHttpReceiver, filter);

            IntentFilter filterPush = new IntentFilter(ACTION_RECEIVE_PUSH);
            LocalBroadcastManager.getInstance(AssinarActivity.this).registerReceiver(mHttpReceiver, filterPush);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The catch keeps a failed unregistration from crashing the app. In that case the
        // reference is kept, and onDestroy tries again.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(AssinarActivity.this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver (Assinar)");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(AssinarActivity.this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver (Assinar)");
            }
        }
        // Dialogs still showing would leak their windows.
        if (modalMessage != null && modalMessage.isShowing()) modalMessage.dismiss();
        if (modalMensagem != null && modalMensagem.isShowing()) modalMensagem.dismiss();
    }

    /**
     * These keys only show a hint pointing to the cancel button, which is how the signature screen
     * is meant to be left. Other keys, such as volume, keep their usual handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KEYCODE_HOME:
            case KEYCODE_MENU:
            case KEYCODE_BACK: {
                ShowToastMessage("Clique em cancelar para sair da assinatura");
                break;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
        // super is not called for these keys. For Back, Activity's onKeyDown is what starts
        // tracking the press that onKeyUp turns into onBackPressed, so skipping it keeps the
        // screen open.
        return false;
    }

    /**
     * Returns true only when "Logado" holds 1, and only then are the three ids read. Any
     * exception, such as a stored value of another type than the getter expects, shows a toast and
     * counts as not logged in.
     */
    public boolean VerificaLogin() {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);

            if (prefs.contains("Logado")) {
                int logado = prefs.getInt("Logado", 0);
                if (logado == 1) {

                    if (prefs.contains("idEmpresa"))
                        idEmpresa = prefs.getString("idEmpresa", "");

                    if (prefs.contains("idTecnico"))
                        idTecnico = prefs.getString("idTecnico", "");

                    if (prefs.contains("idOs"))
                        idOs = prefs.getInt("idOs", 0);

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }
    }

    /**
     * An empty canvas only shows a hint. Otherwise the file is named with the pattern
     * yyyyMMdd_HHmmss, so two sends within the same second write to the same name. From Android 10
     * (Q) the file goes to the app-specific pictures directory, which needs no storage permission.
     * Older versions use the shared pictures directory, which is covered by the permission that
     * CallPermissionUser asks for. Any failure resets photoPath and shows a toast instead of
     * calling CriaServiceHttp.
     */
    public void enviar(View view) {
        if (signatureView.isBitmapEmpty()) {
            ShowToastMessage("Insira uma assinatura");
        } else {
            try {
                String extStorDir;
                File pasta;

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    System.out.println("Create file: SDK >= Q");
                    pasta = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/SomasegTecnico");
                    // mkdirs returns false when the folder already exists, so success is judged by
                    // exists() below rather than by its result.
                    pasta.mkdirs();
                } else {
                    System.out.println("Create file: SDK < Q");
                    extStorDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    pasta = new File(extStorDir + "/SomasegTecnico");
                    pasta.mkdirs();
                }

                if (pasta.exists()) {
                    File arquivo = new File(pasta.getAbsolutePath() + "/", timeStamp + ".png");
                    Bitmap bitmap = signatureView.getSignatureBitmap();
                    FileOutputStream fos = new FileOutputStream(arquivo);
                    if (bitmap == null) {
                        throw new FileNotFoundException();
                    }
                    // The quality value is ignored for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                    fos.flush();
                    fos.close();

                    if (bitmap == null) {
                        throw new FileNotFoundException();
                    }

                    // Must be set before CriaServiceHttp, which reads photoPath into the intent.
                    photoPath = arquivo.getAbsolutePath();

                    CriaServiceHttp();
                } else {
                    throw new FileNotFoundException();
                }
            } catch (Exception e) {
                e.printStackTrace();
                photoPath = "";
                ShowToastMessage("Falha ao criar arquivo temporário de assinatura");
            }
        }
    }

    public void cancelar(View view) {
        finish();
    }

    public void limpar(View view) {
        signatureView.clearCanvas();
    }

    /**
     * Uses the older NetworkInfo API. A null active network means no connection, and isConnected
     * excludes networks that are still connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void showProgress(final boolean show) {
        signatureView.setVisibility(show ? View.GONE : View.VISIBLE);
        mButtonForm.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The application context lets a toast shown just before finish(), such as the success
     * message, stay visible after the screen closes.
     */
    private void ShowToastMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The spinner is shown before the service starts, so the form is locked before any reply can
     * arrive. The server URL, HOST and the BuildConfig database values come from Constants, and
     * "somaseg" is always 1. When offline, nothing is sent and the form stays usable, so the user
     * can tap send again.
     */
    private void CriaServiceHttp() {
        if (isOnline()) {
            showProgress(true);
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction(ACTION_SEND_HTTP_ASSINATURA);
            intent.putExtra("Url", URL_SEND_ASSINATURA);
            intent.putExtra("Host", HOST);
            intent.putExtra("DbUsername", DBUSERNAME);
            intent.putExtra("DbPassword", DBPASSWORD);
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idTecnico", idTecnico);
            intent.putExtra("idOs", idOs);
            intent.putExtra("photoPath", photoPath);
            intent.putExtra("somaseg", 1);
            intent.putExtra("nomeAssinante", nomeAssinante);
            getApplicationContext().startService(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * The explanation dialog appears only when Android says a rationale should be shown. Choosing
     * Fechar closes the activity. The request result comes back under IMAGE_PERMISSION. From
     * Android 10 (Q) the signature goes to the app's own folder, and the permission, never granted
     * on recent versions, is not asked, or each resume would ask again.
     */
    private void CallPermissionUser() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(AssinarActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AssinarActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permissão");
                builder.setCancelable(false);
                builder.setMessage("Este app necessita de permissão para salvar as assinaturas");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modalMensagem.dismiss();
                        AskPermissionUser();
                    }
                });
                builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modalMensagem.dismiss();
                        finish();
                    }
                });
                modalMensagem = builder.create();
                modalMensagem.show();
            } else {
                AskPermissionUser();
            }
        }
    }

    private void AskPermissionUser() {
        ActivityCompat.requestPermissions(AssinarActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMAGE_PERMISSION);
    }

    /**
     * The view's tag picks the action: "1" means send, "2" clear and "3" cancel. For example, tag
     * "2" gives the title "Limpar" and the message "Deseja realmente limpar esta assinatura?". An
     * unknown tag gives an empty title and an OK button that does nothing.
     */
    public void criaAlerta(final View view) {

        String metodo = "";

        if (view.getTag().toString().equals("1")) {
            metodo = "Enviar";
        } else if (view.getTag().toString().equals("2")) {
            metodo = "Limpar";
        } else if (view.getTag().toString().equals("3")) {
            metodo = "Cancelar";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(metodo);
        builder.setCancelable(false);
        builder.setMessage("Deseja realmente " + metodo.toLowerCase() + " esta assinatura?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                modalMensagem.dismiss();

                // The tag is read again at click time, so the confirmed action matches the view
                // that opened the dialog.
                if (view.getTag().toString().equals("1")) {
                    enviar(view);
                } else if (view.getTag().toString().equals("2")) {
                    limpar(view);
                } else if (view.getTag().toString().equals("3")) {
                    cancelar(view);
                }
            }
        });
        builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                modalMensagem.dismiss();
            }
        });
        modalMensagem = builder.create();
        modalMensagem.show();
    }

    /**
     * The parameter shadows the idOs field, so the dialog names the order from the push broadcast,
     * not the order being signed.
     */
    private void modalMessage(int idOs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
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
            // The PNG at photoPath is deleted before the reply is parsed, so it is removed
            // whatever the outcome. A retry through enviar writes a new file.
            if (ACTION_RECEIVE_HTTP_ASSINATURA.equals(action)) {

                if (photoPath != null) {
                    File file = new File(photoPath);
                    file.delete();
                }

                String httpResult = intent.getStringExtra("HttpResult");
                if (httpResult != "") {
                    try {
                        // The reply must be JSON with a "message" field. Unparseable text or a
                        // missing field lands in the catch and is handled like any other failure.
                        JSONObject resp = new JSONObject(httpResult);
                        String message = resp.getString("message");
                        if (message.equals("OK")) {
                            ShowToastMessage("Assinatura enviada com sucesso");
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), resp);
                            ShowToastMessage("Falha ao processar requisição! Por favor, tente novamente!");
                            showProgress(false);
                        } else if (message.equals("MIGRANDO")) {
                            // Shows the server's error_message when present, otherwise a fixed
                            // unavailability text.
                            String mensagem = (resp.has("error_message")) ? resp.getString("error_message") : "No momento seu acesso está indisponível";
                            ShowToastMessage(mensagem);
                            showProgress(false);
                        } else {
                            ShowToastMessage("Falha ao enviar assinatura");
                            showProgress(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Falha ao enviar assinatura");
                        showProgress(false);
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Falha ao enviar assinatura");
                    showProgress(false);
                }
            } else if (ACTION_RECEIVE_PUSH.equals(action)) {
                // 0 is the default when the extra is missing, so a broadcast without an order id
                // shows no dialog.
                int idOs = intent.getIntExtra("idOs", 0);
                if (idOs != 0)
                    modalMessage(idOs);
            }
        }
    }
}
