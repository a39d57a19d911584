// Stand-in do play-services-location: se o provedor de GPS está ligado.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean disponivel;

    LocationAvailability(boolean disponivel) {
        this.disponivel = disponivel;
    }

    public boolean isLocationAvailable() {
        return disponivel;
    }
}
