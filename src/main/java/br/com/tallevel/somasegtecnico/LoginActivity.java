/*
 * Runs the technician login screen and only sends credentials once a GPS fix is known. Each start
 * asks for location permission, and the grant callback registers fused location updates that write
 * the latest fix into latitudeAtual and longitudeAtual. The updates are removed again on stop. A
 * login tap validates the two fields and checks for a network. CriaServiceHttp then starts
 * HttpService with the credentials and coordinates, and HttpReceiver handles the reply that comes
 * back as a local broadcast. A stored Logado flag of 1 skips the form in onResume and opens
 * MainActivity, and launch extras from a notification are handed to PushController.
 */
package br.com.tallevel.somasegtecnico;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import me.pushy.sdk.Pushy;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Filled by LoginSomaseg and read by CriaServiceHttp, so a REDIRECT reply can resend the same
     * pair without asking the user again.
     */
    private String login;
    private String senha;
    private View mProgressView;
    private View mButtonFormView;
    /**
     * Created and registered on the first login attempt and kept for later attempts, so
     * CriaServiceHttp never registers it twice; onDestroy unregisters it and sets it back to null.
     */
    public LoginActivity.HttpReceiver mHttpReceiver;
    /**
     * The one message dialog this screen tracks; CriaServiceHttp dismisses any dialog still
     * showing before it replaces this field, and onDestroy dismisses it.
     */
    private AlertDialog modalMensagem;

    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    private Location mLastLocation;
    /**
     * True from the moment the permission callback registers updates until their removal
     * completes; startLocationUpdates skips the permission request while it is set, and
     * stopLocationUpdates does nothing while it is clear.
     */
    private boolean mRequestingLocationUpdates = false;

    private ActivityResultLauncher<String[]> locationPermissionRequest;

    /**
     * Both must be nonzero for CriaServiceHttp to send the login; they start at 0, and the
     * permission callback resets them to 0 when no location access is granted.
     */
    private double latitudeAtual = 0;
    private double longitudeAtual = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mButtonFormView = findViewById(R.id.email_sign_in_button);
        mProgressView = findViewById(R.id.login_progress);
        Pushy.listen(this);

        // Extras exist when the screen is launched from a notification; they are copied into a
        // fresh intent because PushController builds its payload from that intent's extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // A failure while handling the push is only logged, so the login screen still opens.
            try{
                PushController pushController = new PushController();
                pushController.tratarNotificacao(this, intent, null);
            }catch (Exception ex){
                Log.e(this.getClass().getSimpleName(), "[LoginActivity][onMessageReceived] Erro ao tratar a notificacao: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The launcher must be registered before startLocationUpdates launches it; the first start
        // registers it, and it stays until destroy. The client, request and callback must also
        // exist before the permission callback calls requestLocationUpdates.
        if (locationPermissionRequest == null) {
            registraResultadoPermissaoGPS();
        }
        inicializaGPS();
        // Unless updates are still registered, every start launches the permission request again,
        // because onStop removes the updates and clears the flag.
        startLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A stored session skips the form: GpsService is started only if it is not already
        // running, and finish keeps Back from returning to the login screen.
        if(VerificaLogin()){
            if(!isMyServiceRunning(GpsService.class)){
                Intent intent = new Intent(getApplicationContext(), GpsService.class);
                startService(intent);
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An IllegalStateException from the unregister call is caught and printed, and the field
        // is then left set.
        if(mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
        // The dialog is closed here so that it does not outlive the activity window.
        if(modalMensagem != null && modalMensagem.isShowing()) {
            modalMensagem.dismiss();
        }
    }

    /**
     * Walks the list of running services that ActivityManager reports, with Integer.MAX_VALUE as
     * the limit so the list is not cut short, and compares fully qualified class names.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each piece is built once and reused on later starts; the order matters because
     * buildLocationSettingsRequest reads mLocationRequest, which must already exist.
     */
    private void inicializaGPS(){
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }
        if (mSettingsClient == null) {
            mSettingsClient = LocationServices.getSettingsClient(this);
        }
        if (mLocationCallback == null) {
            createLocationCallback();
        }
        if (mLocationRequest == null) {
            createLocationRequest();
        }
        if (mLocationSettingsRequest == null) {
            buildLocationSettingsRequest();
        }
    }

    private void createLocationCallback(){
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation returns the newest fix in the delivered batch.
                mLastLocation = locationResult.getLastLocation();
                updateLastLocation();
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Losing availability for want of permission clears the flag, so
                // startLocationUpdates goes through the permission request again and re-registers
                // updates when it is granted. With location merely turned off the registration
                // stays, and fixes resume when it is turned back on.
                if (!locationAvailability.isLocationAvailable()
                        && ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mRequestingLocationUpdates = false;
                    startLocationUpdates();
                }
            }
        };
    }

    private void createLocationRequest(){
        // Asks for a fix about every 2000 ms and accepts them as often as every 1000 ms, at high
        // accuracy.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void buildLocationSettingsRequest(){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * When updates are already registered this does nothing; otherwise the permission request is
     * launched, and its callback registers the updates.
     */
    private void startLocationUpdates(){
        if(!mRequestingLocationUpdates){
            verificaPermissaoGPS();
        }
    }

    /**
     * A null fix leaves the previous coordinates in place rather than zeroing them.
     */
    private void updateLastLocation(){
        if(mLastLocation != null){
            latitudeAtual = mLastLocation.getLatitude();
            longitudeAtual = mLastLocation.getLongitude();
        }
    }

    private void stopLocationUpdates(){
        if(!mRequestingLocationUpdates){
            return;
        }
        // The flag is cleared only when the removal task completes, so a start that runs before
        // then still sees updates as registered and skips the permission request.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        mRequestingLocationUpdates = false;
                    }
                });
    }

    /**
     * The callback receives a map from each requested permission to whether it was granted. Fine
     * access is checked first and coarse access is accepted next. Either one registers updates on
     * Looper.myLooper(), which is the main looper because activity results are delivered on the
     * main thread.
     */
    public void registraResultadoPermissaoGPS(){
        locationPermissionRequest =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {

                    Boolean fineLocationGranted = false;
                    Boolean coarseLocationGranted = false;
                    Boolean backgroundGranted = false;

                    // getOrDefault returns the false default for a permission absent from the map;
                    // for example, background location is not requested on API 30 and above.
                    fineLocationGranted = permissions.getOrDefault(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            fineLocationGranted);
                    coarseLocationGranted = permissions.getOrDefault(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            coarseLocationGranted);
                    backgroundGranted = permissions.getOrDefault(
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            backgroundGranted);


                    if (fineLocationGranted != null && fineLocationGranted) {
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

                    } else if (coarseLocationGranted != null && coarseLocationGranted) {
                        // Approximate location access granted
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    } else {
                        // No location access granted.
                        ShowToastMessage("É necessário habilitar a permissão de GPS para acessar o aplicativo");
                        // Zeroing the coordinates makes the next login attempt show the location
                        // dialog instead of sending stale coordinates.
                        latitudeAtual = 0;
                        longitudeAtual = 0;
                    }
                });
    }

    /**
     * Up to API 29 background location is asked for in the same request; from API 30 the request
     * holds only the fine and coarse permissions.
     */
    public void verificaPermissaoGPS(){
        if(Build.VERSION.SDK_INT <= 29){
            locationPermissionRequest.launch(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    });
        }else{
            locationPermissionRequest.launch(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    /**
     * While a request is in flight the button is both disabled and unclickable, so a second tap
     * cannot start another login.
     */
    private void showProgress(final boolean show) {
        mButtonFormView.setClickable(!show);
        mButtonFormView.setEnabled(!show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowToastMessage(String texto){
        Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
    }

    /**
     * Takes the tapped view to hide the keyboard from its window. The email field is checked
     * before the password field, so only the first empty one gets the error and the focus.
     */
    public void LoginSomaseg(View v) {
        // Cleared first, so a failed validation leaves no earlier credentials behind for a later
        // resend.
        login = "";
        senha = "";

        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        View focusView = null;
        boolean cancel = false;

        // Recupera os dados da tela
        EditText email = findViewById(R.id.email);
        EditText password = findViewById(R.id.password);

        // Verifica se esta vazios
        if (TextUtils.isEmpty(email.getText().toString())) {
            email.setError("Este campo é obrigatório");
            focusView = email;
            cancel = true;
        } else if (TextUtils.isEmpty(password.getText().toString())) {
            password.setError("Este campo é obrigatório");
            focusView = password;
            cancel = true;
        }
        if (cancel){
            // Coloca o foco no campo vazio
            focusView.requestFocus();
        }else{
            login = email.getText().toString();
            senha = password.getText().toString();
            Login();
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and that case counts as
     * offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public void Login() {
        if (isOnline()) {
            // The progress state set here is undone by showProgress(false) in the no-fix branch of
            // CriaServiceHttp or in HttpReceiver.
            showProgress(true);
            CriaServiceHttp();
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void CriaServiceHttp(){
        if(mHttpReceiver == null){
            mHttpReceiver = new LoginActivity.HttpReceiver();
            IntentFilter mIntentFilter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_LOGIN);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);
        }
        // For example, with latitude -23.5 and longitude -46.6 the request is sent; if either
        // coordinate is still 0, the dialog below is shown instead.
        if(latitudeAtual != 0 && longitudeAtual != 0){
            Intent mServiceIntent = new Intent(LoginActivity.this, HttpService.class);
            mServiceIntent.setAction(Constants.ACTION_SEND_HTTP_LOGIN);
            mServiceIntent.putExtra("Url", Constants.URL_SOMASEG_LOGIN);
            mServiceIntent.putExtra("Host", Constants.HOST);
            mServiceIntent.putExtra("DbUsername", Constants.DBUSERNAME);
            mServiceIntent.putExtra("DbPassword", Constants.DBPASSWORD);

            mServiceIntent.putExtra("login", login);
            mServiceIntent.putExtra("senha", senha);
            mServiceIntent.putExtra("latitude", latitudeAtual);
            mServiceIntent.putExtra("longitude", longitudeAtual);

            // HttpService is started through the application context, and its reply comes back as
            // an ACTION_RECEIVE_HTTP_LOGIN local broadcast that HttpReceiver handles.
            LoginActivity.this.getApplicationContext().startService(mServiceIntent);
        }else{
            showProgress(false);
            if(modalMensagem != null && modalMensagem.isShowing()){
                modalMensagem.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Localização");
            builder.setMessage("Não foi possível obter a localização atual do técnico. Confira se as permissões de GPS foram concedidas ou aguarde um momento e tente novamente");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // This reads the field at click time, so it dismisses whichever dialog is
                    // current at that moment.
                    modalMensagem.dismiss();
                }
            });
            modalMensagem = builder.create();
            modalMensagem.show();
        }
    }

    /**
     * Writes the session keys, then returns the result of Utils.salvarDadosServidor for the same
     * reply. A missing idEmpresa or idTecnico makes getString throw before commit, so nothing is
     * written, and the method shows a toast and returns false.
     */
    public boolean SalvarLoginSomaseg(JSONObject objRetorno) {
        try {
            boolean retorno = false;
            SharedPreferences.Editor preferencia = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE).edit();
            preferencia.putInt("Logado", 1);
            preferencia.putString("idEmpresa", objRetorno.getString("idEmpresa"));
            preferencia.putString("idTecnico", objRetorno.getString("idTecnico"));
            // Clears the stored order id for the new session.
            preferencia.putInt("idOs", 0);
            // "P" is stored when the reply has no metodoPushMobile key.
            String metodoPush = "P";
            if(objRetorno.has("metodoPushMobile")) {
                metodoPush = objRetorno.getString("metodoPushMobile");
            }
            preferencia.putString("metodoPushMobile", metodoPush);
            // commit writes synchronously, so the session is on disk before the server data is
            // saved.
            preferencia.commit();

            retorno = Utils.salvarDadosServidor(getApplicationContext(), objRetorno);

            if(retorno)
                return (true);
            else
                return (false);

        } catch (Exception ex) {
            ShowToastMessage("Houve um erro ao salvar as informações");
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Returns true only when Logado is stored as 1; a missing key, another value, or a read that
     * throws all give false.
     */
    public boolean VerificaLogin(){
        try {
            SharedPreferences preferencia = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);

            if (preferencia.contains("Logado") && (preferencia.getInt("Logado", 0) == 1)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ShowToastMessage("Houve um erro ao recuperar as informações - loginActivity");
            return false;
        }
    }

    /**
     * Handles the login reply broadcast. The reply's message field picks the outcome: OK saves the
     * session and opens the main screen, REDIRECT stores the server data and sends again, MIGRANDO
     * and any other value show the server's text. All outcomes except success and a resend clear
     * the stored server data.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Constants.ACTION_RECEIVE_HTTP_LOGIN.equals(action)) {

                String strResult = intent.getStringExtra("HttpResult");
                if(strResult != ""){
                    try{
                        // A reply that is not JSON, or that has no message field, throws here and
                        // is handled by the catch below.
                        JSONObject objRetorno = new JSONObject(strResult);
                        String status = objRetorno.getString("message");
                        if(status.equals("OK")){
                            if(SalvarLoginSomaseg(objRetorno)) {
                                Intent intentGps = new Intent(getApplicationContext(), GpsService.class);
                                startService(intentGps);
                                Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intentMain);
                                // Finishing keeps Back from returning to the login form once the
                                // session is saved.
                                finish();
                            }else{
                                showProgress(false);
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        }else if(status.equals("REDIRECT")){
                            // The server data from this reply is stored first, then
                            // CriaServiceHttp sends the same login and password again with the
                            // current coordinates; the receiver is already registered, so it is
                            // not added twice.
                            boolean resultado = Utils.salvarDadosServidor(getApplicationContext(), objRetorno);
                            if(resultado) {
                                CriaServiceHttp();
                            }else{
                                showProgress(false);
                                ShowToastMessage("Falha ao tentar realizar login");
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        }else if(status.equals("MIGRANDO")) {
                            showProgress(false);
                            // getString throws when error_message is absent, and the catch below
                            // then shows its generic message instead.
                            String mensagem = objRetorno.getString("error_message");
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                            Utils.limparDadosServidor(getApplicationContext());
                        }else{
                            showProgress(false);
                            String mensagem;
                            // Any other status shows the server's error_message if the reply has
                            // one, and a fixed fallback text otherwise.
                            if(objRetorno.has("error_message")){
                                mensagem = objRetorno.getString("error_message");
                            }else{
                                mensagem = "No momento seu acesso está indisponível";
                            }
                            ShowToastMessage(mensagem);
                            Utils.limparDadosServidor(getApplicationContext());
                        }

                    }catch (Exception ex) {
                        showProgress(false);
                        ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                        System.out.println(ex.getMessage());
                        Utils.limparDadosServidor(getApplicationContext());
                    }
                }else{
                    showProgress(false);
                    ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                    Utils.limparDadosServidor(getApplicationContext());
                }
            }
        }
    }

}
