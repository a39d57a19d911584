// Stand-in do play-services-location: presença e estado dos provedores de posição do aparelho.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsPresent;
    private final boolean gpsUsable;
    private final boolean locationPresent;
    private final boolean locationUsable;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean locationPresent, boolean locationUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.locationPresent = locationPresent;
        this.locationUsable = locationUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isLocationPresent() {
        return locationPresent;
    }

    public boolean isLocationUsable() {
        return locationUsable;
    }
}
