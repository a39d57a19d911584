// Stand-in da API do Google Play Services (play-services-base): só o marcador de uma API que o
// GoogleApiClient deste diretório recebe.
package com.google.android.gms.common.api;

public final class Api {
}
