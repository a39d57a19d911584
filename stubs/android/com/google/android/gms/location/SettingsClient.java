// Stand-in do play-services-location: o cliente de configurações que o LoginActivity guarda.
package com.google.android.gms.location;

public class SettingsClient {
    SettingsClient() {
    }
}
