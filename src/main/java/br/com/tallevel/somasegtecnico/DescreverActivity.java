/*
 * Lets a logged-in technician read and edit the text description of one service order, using
 * company, technician and order ids read from shared preferences. On creation it checks the login,
 * registers a local broadcast receiver and asks HttpService to fetch the stored description. The
 * reply comes back as a JSON string in a broadcast, which fills the text field. While the screen
 * is visible, a Google Play services client tracks the device location, and the latest fix is
 * attached when the description is sent. Fetching and sending use the same service action and
 * differ in the "acao" extra, the coordinates and which progress indicator is shown.
 */
package br.com.tallevel.somasegtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

import org.json.JSONObject;

/**
 * Implements the Play services connection and location callbacks itself, so the client built in
 * InicializaGps and the location updates report back to this activity instance.
 */
public class DescreverActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    private View mButtonEnviar;
    private View mButtonCancelar;
    private View mDescreverForm;
    private View descreverProgress1;
    private View descreverProgress2;
    /**
     * Registered once in onCreate and unregistered and nulled in onDestroy; it receives replies
     * for both the fetch and the send request.
     */
    public HttpReceiver mHttpReceiver;
    private String idEmpresa;
    private String idTecnico;
    /**
     * Read as an int from preferences; it stays 0 when the "idOs" key is absent.
     */
    private int idOs;
    /**
     * Both coordinates stay 0.0 until the first fix reaches onLocationChanged, so a send made
     * before any fix, or without location permission, carries 0.0, 0.0.
     */
    private double latitudeAtual = 0.0;
    private double longitudeAtual = 0.0;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    /**
     * Built in InicializaGps; onConnected also uses it to check whether the device settings can
     * satisfy it.
     */
    LocationRequest mLocationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descrever);

        // VerificaLogin also fills idEmpresa, idTecnico and idOs, which every request below sends.
        // Without a login the user is sent to LoginActivity with CLEAR_TOP and this screen is
        // finished.
        if (!VerificaLogin()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);
        descreverProgress2 = findViewById(R.id.descrever_progress2);
        descreverProgress1 = findViewById(R.id.descrever_progress1);
        mDescreverForm = findViewById(R.id.descrever_form);

        // The null check keeps the receiver from being registered twice for the same instance.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter mFilter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_DESCREVER_OS);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mFilter);
        }

        // Opening the screen fetches the OS's stored description into the field.
        CriaServiceHttp(1, "");
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The client is built only once per activity instance. Later onStart calls reconnect the
        // same client, and each new connection reaches onConnected, which starts location updates
        // again.
        if (mGoogleApiClient == null) {
            InicializaGps();
            mGoogleApiClient.connect();
        } else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the connect in onStart, so location updates run only while the activity is
        // started.
        StopLocationUpdates();
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();

        if (mHttpReceiver != null) {

            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch ( IllegalStateException e ) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }

        }
    }

    private void InicializaGps() {

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mLocationRequest = new LocationRequest();
        // Asks for a fix about every 2000 ms at high accuracy, but accepts fixes as often as every
        // 1000 ms when other requests produce them.
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void StartLocationUpdates() {

        // Returns only when both fine and coarse permission are missing; either one alone is
        // enough to request updates. Returning here means no fixes arrive, and the coordinates
        // stay at their last values.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // Passing this as the listener routes each fix to onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

    }

    private void StopLocationUpdates() {

        // Updates exist only on a connected client; removing them from one that has not connected
        // yet, or failed to, throws.
        if (mGoogleApiClient.isConnected()) LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        // Disconnect runs even when the client never connected.
        mGoogleApiClient.disconnect();

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        // Checks asynchronously whether the current device settings can satisfy mLocationRequest;
        // the answer comes to the callback below.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {

                locationSettingsResult.getStatus();

                final LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();

                // Updates start only when GPS and location are both present and usable. If either
                // is unusable, the user is told to enable GPS instead and no updates are
                // requested.
                if (locationSettingsStates.isGpsPresent() && locationSettingsStates.isGpsUsable() && locationSettingsStates.isLocationPresent() && locationSettingsStates.isLocationUsable()) {
                    StartLocationUpdates();
                } else if (!locationSettingsStates.isGpsUsable() || !locationSettingsStates.isLocationUsable()) {
                    Toast.makeText(getApplicationContext(), "O GPS está desabilitado, por favor habilite o mesmo", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    @Override
    public void onConnectionSuspended(int i) {

        // Only logs the suspension; nothing here reconnects or restarts updates.
        System.out.println("On Connection Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // Only logs the failure, so location stays at its last values, or 0.0 if no fix ever came.
        System.out.println("On Connection Failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix overwrites the previous one; only the most recent coordinates are kept for the
        // next send.
        mLastLocation = location;
        latitudeAtual = mLastLocation.getLatitude();
        longitudeAtual = mLastLocation.getLongitude();
    }

    /**
     * Hides the keyboard using the window token of the view passed in, then validates and sends
     * the text.
     */
    public void EnviarDescricao(View view) {

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(
                        view.getWindowToken(), 0);

        boolean cancel = false;
        View focusView = null;

        EditText descricaoView = findViewById(R.id.descricao);

        // TextUtils.isEmpty only checks for zero length, so text made only of spaces, such as "
        // ", passes and is sent.
        if ( TextUtils.isEmpty(descricaoView.getText().toString())) {
            descricaoView.setError("Este campo é obrigatório");
            focusView = descricaoView;
            cancel = true;
        }

        // focusView is set only when validation failed, so requestFocus here always has a view.
        if (cancel) {
            focusView.requestFocus();
        } else {
            if ( isOnline() ) {
                CriaServiceHttp(2,descricaoView.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }

    }

    /**
     * Closes the screen without sending; nothing typed is saved.
     */
    public void CancelarDescricao(View view) {
        finish();
    }

    public boolean VerificaLogin() {
        SharedPreferences settings;

        try {
            // All login data sits in the private preferences file "DataFile".
            settings = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);

            // The user counts as logged in only when "Logado" holds the int 1. A value stored
            // under that key with another type makes getInt throw, which the catch below turns
            // into a toast and false.
            if (settings.contains("Logado") && settings.getInt("Logado", 0) == 1) {

                // Absent keys leave the fields at their current values: null for the two strings
                // and 0 for idOs.
                if ( settings.contains("idEmpresa") ) { idEmpresa = settings.getString("idEmpresa", ""); }
                if ( settings.contains("idTecnico") ) { idTecnico = settings.getString("idTecnico", ""); }
                if ( settings.contains("idOs") ) { idOs = settings.getInt("idOs", 0); }
                return true;
            }

        } catch ( Exception e ) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }

        return false;
    }

    // operacao 1 fetches the current description (GET); any other value sends it (SEND)
    private void CriaServiceHttp(int operacao, String descricao) {

        // The fetch hides the whole form behind the first progress indicator and always sends 0.0
        // coordinates, because location matters only for the send.
        if (operacao == 1) {

            if (isOnline()) {

                showProgress(true);

                Intent intent = new Intent(getApplicationContext(), HttpService.class);
                intent.setAction(Constants.ACTION_SEND_HTTP_DESCREVER_OS);
                intent.putExtra("Url", Constants.URL_SOMASEG_DESCREVER_OS);
                intent.putExtra("Host", Constants.HOST);
                intent.putExtra("DbUsername", Constants.DBUSERNAME);
                intent.putExtra("DbPassword", Constants.DBPASSWORD);
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idTecnico", idTecnico);
                intent.putExtra("idOs", idOs);
                intent.putExtra("acao", "GET");
                intent.putExtra("descricao", descricao);
                intent.putExtra("latitude", 0.0);
                intent.putExtra("longitude", 0.0);
                getApplicationContext().startService(intent);

            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }

        } else {

            if (isOnline()) {

                // The send keeps the form visible and disables only the buttons while the request
                // runs, so the typed text stays on screen.
                showProgress2(true);

                Intent intent = new Intent(getApplicationContext(), HttpService.class);
                intent.setAction(Constants.ACTION_SEND_HTTP_DESCREVER_OS);
                intent.putExtra("Url", Constants.URL_SOMASEG_DESCREVER_OS);
                intent.putExtra("Host", Constants.HOST);
                intent.putExtra("DbUsername", Constants.DBUSERNAME);
                intent.putExtra("DbPassword", Constants.DBPASSWORD);
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idTecnico", idTecnico);
                intent.putExtra("idOs", idOs);
                intent.putExtra("acao", "SEND");
                intent.putExtra("descricao", descricao);
                // The latest fix from onLocationChanged goes with the description.
                intent.putExtra("latitude", latitudeAtual);
                intent.putExtra("longitude", longitudeAtual);
                getApplicationContext().startService(intent);

            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }

        }

    }

    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * As a non-static inner class it reaches the activity's views and helpers directly when a
     * reply arrives.
     */
    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Constants.ACTION_RECEIVE_HTTP_DESCREVER_OS.equals(intent.getAction())) {

                final String httpResult = intent.getStringExtra("HttpResult");
                // Both indicators are reset on every reply, since one receiver serves both the
                // fetch and the send.
                showProgress(false);
                showProgress2(false);

                if (httpResult != "") {

                    try {

                        // A reply that is not valid JSON, or lacks "message", "acao" or
                        // "descricao" where read, throws and ends in the generic error toast
                        // below.
                        JSONObject json = new JSONObject(httpResult);
                        String message = json.getString("message");

                        if (message.equals("OK")) {

                            String acao = json.getString("acao");

                            // The fetched description replaces whatever is in the field at that
                            // moment.
                            if (acao.equals("GET")) {

                                String descricao = json.getString("descricao");

                                EditText editText = findViewById(R.id.descricao);
                                editText.setText(descricao);

                            } else if (acao.equals("SEND")) {
                                // After a successful save the screen closes.
                                ShowToastMessage("Descrição salva com sucesso");
                                finish();
                            }

                        } else if (message.equals("REDIRECT")) {

                            // The whole reply JSON is passed to Utils.salvarDadosServidor before
                            // the screen closes, so the user retries from a fresh start.
                            Utils.salvarDadosServidor(getApplicationContext(), json);

                            ShowToastMessage("Falha ao processar requisição! Por favor, tente novamente!");
                            finish();

                        } else if ( message.equals("MIGRANDO") ) {

                            String error_message;
                            // Uses the server's "error_message" when present, otherwise a default
                            // text, and then closes the screen.
                            if ( json.has("error_message") ) {
                                error_message = json.getString("error_message");
                            } else {
                                error_message = "No momento seu acesso está indisponível";
                            }

                            ShowToastMessage(error_message);
                            finish();

                        } else {
                            // Any other message keeps the screen open, so the user can try sending
                            // again.
                            ShowToastMessage("Erro ao enviar descrição");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar descrição");
                        System.out.println(e.getMessage());
                    }

                } else {
                    ShowToastMessage("Erro ao enviar descrição");
                }


            }
        }

    }

    private void showProgress(boolean show) {
        // The form and the first indicator are always in opposite states: one visible, the other
        // gone.
        mDescreverForm.setVisibility(show ? View.GONE : View.VISIBLE);
        descreverProgress1.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showProgress2(boolean show) {
        // Disabling both buttons while a send is pending blocks a second send or a cancel until
        // the reply arrives.
        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);
        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);
        descreverProgress2.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
