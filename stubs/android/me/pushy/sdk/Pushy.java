// Stand-in do SDK do Pushy, que nenhum repositório serve. Não mantém conexão: aqui um push chega
// ao app como o broadcast "pushy.me" entregue ao PushReceiver.
package me.pushy.sdk;

import android.content.Context;

public class Pushy {
    public static void listen(Context context) {
    }
}
