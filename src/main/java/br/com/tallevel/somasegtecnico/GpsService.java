/*
 * Keeps the newest fused location in two fields and hands it out on request by local broadcast.
 * onCreate registers GpsReceiver for ACTION_GET_GPS_POSITION and, if a location permission is
 * granted, starts high-accuracy updates whose callback overwrites latitudeAtual and
 * longitudeAtual. Each request broadcast is answered with a separate ACTION_RECEIVE_GPS_POSITION
 * broadcast carrying the current pair, so callers must already listen for that reply before
 * asking. onDestroy stops the updates and unregisters the receiver.
 */
package br.com.tallevel.somasegtecnico;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Started after login and kept while the session lasts. It follows the technician's position
 * with the same request LoginActivity makes, and answers ACTION_GET_GPS_POSITION with
 * ACTION_RECEIVE_GPS_POSITION carrying "latitude" and "longitude" (0.0 before the first fix).
 */
public class GpsService extends Service {
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private GpsReceiver mGpsReceiver;
    /**
     * Written only by the location callback and read only by GpsReceiver.
     */
    private double latitudeAtual = 0;
    private double longitudeAtual = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mGpsReceiver = new GpsReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mGpsReceiver, new IntentFilter(Constants.ACTION_GET_GPS_POSITION));

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // getLastLocation is the most recent fix of the delivered batch; older ones in the
                // same batch are dropped.
                latitudeAtual = locationResult.getLastLocation().getLatitude();
                longitudeAtual = locationResult.getLastLocation().getLongitude();
            }
        };
        // Without a location permission there is nothing to follow, and the answer stays 0.0.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest mLocationRequest = LocationRequest.create();
            // Aims for a fix every 2000 ms but accepts them as often as every 1000 ms.
            mLocationRequest.setInterval(2000);
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Delivering on the main looper puts the callback on the same thread as
            // LocalBroadcastManager's receivers, so a reply never sees latitude from one fix and
            // longitude from another.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, possibly with a
        // null Intent, which is harmless since the Intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called whether or not updates were ever requested in onCreate.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGpsReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    private class GpsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent resposta = new Intent(Constants.ACTION_RECEIVE_GPS_POSITION);
            resposta.putExtra("latitude", latitudeAtual);
            resposta.putExtra("longitude", longitudeAtual);
            // The reply goes through the same local manager, so only receivers in this app process
            // get it.
            LocalBroadcastManager.getInstance(GpsService.this).sendBroadcast(resposta);
        }
    }
}
