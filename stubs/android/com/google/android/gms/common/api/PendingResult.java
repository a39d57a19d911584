// Stand-in do PendingResult do Google Play Services (play-services-base): um resultado já pronto,
// entregue ao callback na thread principal, como o original faz.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R resultado;

    public PendingResult(R resultado) {
        this.resultado = resultado;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(resultado));
    }
}
