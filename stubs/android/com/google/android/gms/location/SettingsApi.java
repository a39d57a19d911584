// Stand-in do play-services-location: responde checkLocationSettings pela presença e pelo estado
// dos provedores do LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsPresent = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsUsable = gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkUsable = networkPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Only the presence and state of the device's providers are checked here; the request's
        // location requests are ignored, unlike Play Services.
        return new PendingResult<>(new LocationSettingsResult(new LocationSettingsStates(
                gpsPresent, gpsUsable, gpsPresent || networkPresent, gpsUsable || networkUsable)));
    }
}
