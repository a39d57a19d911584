// Stand-in da API do Google Play Services (play-services-base): só o nome de uma API que o
// GoogleApiClient deste diretório recebe.
package com.google.android.gms.common.api;

public final class Api {
    private final String nome;

    public Api(String nome) {
        this.nome = nome;
    }

    @Override
    public String toString() {
        return nome;
    }
}
