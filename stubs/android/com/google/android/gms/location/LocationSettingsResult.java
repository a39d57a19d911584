// Stand-in do play-services-location: a resposta de SettingsApi.checkLocationSettings.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {
    private final LocationSettingsStates states;

    LocationSettingsResult(LocationSettingsStates states) {
        this.states = states;
    }

    @Override
    public Status getStatus() {
        // This stub always returns SUCCESS, while Play Services returns RESOLUTION_REQUIRED when
        // settings must change.
        return new Status(CommonStatusCodes.SUCCESS);
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
