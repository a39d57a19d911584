// Stand-in do play-services-location: a FusedLocationApi antiga, que entrega ao LocationListener
// cada posição do provedor de GPS do LocationManager, até removeLocationUpdates. Como a original,
// exige o cliente conectado.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> ouvintes = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener ouvinte = listener::onLocationChanged;
        ouvintes.put(listener, ouvinte);
        // Only the GPS provider feeds updates here, with no minimum distance, and the request's
        // priority and fastest interval are ignored, unlike the fused provider.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, ouvinte, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        android.location.LocationListener ouvinte = ouvintes.remove(listener);
        if (ouvinte != null) {
            locationManager(client).removeUpdates(ouvinte);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
