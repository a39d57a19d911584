/*
 * Robolectric tests that run HttpService requests directly and read back the result it broadcasts.
 * pedido builds the request intent with the action, URL, host, the DbUsername and DbPassword
 * constants and the session ids. executa registers a receiver for the reply action, calls
 * onHandleIntent on the test thread, then idles the main looper so the reply is delivered. The
 * tests check that each request changes the server's data, that stored redirection values change
 * where requests go, and that error statuses or a stopped server give an empty result.
 */
package br.com.tallevel.somasegtecnico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpServiceTest extends TesteComServidor {

    /**
     * Every request carries the same host, credentials, company "1" and technician "10"; callers
     * then add the extras specific to each action.
     */
    private Intent pedido(String acao, String url) {
        return new Intent(app, HttpService.class).setAction(acao).putExtra("Url", url).putExtra("Host", Constants.HOST)
                .putExtra("DbUsername", Constants.DBUSERNAME).putExtra("DbPassword", Constants.DBPASSWORD)
                .putExtra("idEmpresa", "1").putExtra("idTecnico", "10");
    }

    // Runs the request and returns the HttpResult broadcast on the given RECEIVE action.
    private String executa(Intent pedido, String acaoResposta) {
        // A single-slot array lets the anonymous receiver return the HttpResult string; it stays
        // null if no broadcast arrives on that action.
        final String[] resultado = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resultado[0] = intent.getStringExtra("HttpResult");
            }
        }, new IntentFilter(acaoResposta));
        // Calling onHandleIntent directly, instead of going through the IntentService worker
        // thread, means the request has finished by the next line.
        Robolectric.buildIntentService(HttpService.class, pedido).create().get().onHandleIntent(pedido);
        shadowOf(Looper.getMainLooper()).idle();
        return resultado[0];
    }

    private Intent foto(int idOs) throws Exception {
        // Writes a 40x30 solid green PNG into the cache dir and passes its path in the foto extra.
        // The same file is overwritten on every call.
        File arquivo = new File(app.getCacheDir(), "foto.png");
        Bitmap imagem = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        imagem.eraseColor(Color.GREEN);
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        return pedido(Constants.ACTION_SEND_HTTP_SEND_FOTO, Constants.URL_SEND_FOTO).putExtra("idOs", idOs).putExtra("foto", arquivo.getPath());
    }

    @Test
    public void acoesQueNenhumaTelaEnviaChegamAoServidorEVoltamNaResposta() throws Exception {
        // Sends an action for OS 501 with a position and a description, then reads that OS back
        // from the server to see the status, description and latitude it stored.
        String resposta = executa(pedido(Constants.ACTION_SEND_HTTP_ACAO_OS, Constants.URL_SOMASEG_ACAO_OS).putExtra("idOs", 501)
                .putExtra("acao", "EM_ATENDIMENTO").putExtra("latitude", -23.5).putExtra("longitude", -46.6)
                .putExtra("descricao", "Técnico a caminho"), Constants.ACTION_RECEIVE_HTTP_ACAO_OS);
        assertEquals("OK", new JSONObject(resposta).getString("message"));
        JSONObject os = servidor.dados().getJSONArray("os").getJSONObject(0);
        assertEquals("EM_ATENDIMENTO", os.getString("status"));
        assertEquals("Técnico a caminho", os.getString("descricaoAcao"));
        // The latitude is sent as the double -23.5 and stored as the string "-23.5".
        assertEquals("-23.5", os.getString("latitudeAcao"));

        resposta = executa(pedido(Constants.ACTION_SEND_HTTP_HISTORICOA, Constants.URL_SOMASEG_HISTORICOA).putExtra("idOs", 501),
                Constants.ACTION_RECEIVE_HTTP_HISTORICOA);
        assertEquals(480, new JSONObject(resposta).getJSONArray("os").getJSONObject(0).getInt("idOs"));

        resposta = executa(pedido(Constants.ACTION_SEND_HTTP_USUARIOS, Constants.URL_SOMASEG_USUARIOS).putExtra("idOs", 501),
                Constants.ACTION_RECEIVE_HTTP_USUARIOS);
        assertEquals(2, new JSONObject(resposta).getInt("countUsuarios"));

        resposta = executa(pedido(Constants.ACTION_SEND_HTTP_INFO_EMPRESA, Constants.URL_GET_INFO_EMPRESA).putExtra("tipo", "contato"),
                Constants.ACTION_RECEIVE_HTTP_INFO_EMPRESA);
        assertEquals("Alfa Segurança", new JSONObject(resposta).getString("nome"));

        resposta = executa(pedido(Constants.ACTION_SEND_HTTP_REGID, Constants.URL_SOMASEG_REGID).putExtra("registrationId", "token-1"),
                Constants.ACTION_RECEIVE_HTTP_REGID);
        assertEquals("OK", new JSONObject(resposta).getString("message"));
        assertEquals("token-1", servidor.dados().getJSONArray("tecnicos").getJSONObject(0).getString("registrationId"));

        resposta = executa(foto(501), Constants.ACTION_RECEIVE_HTTP_SEND_FOTO);
        assertEquals("OK", new JSONObject(resposta).getString("message"));
        // foto writes a PNG, but the stored file starts with FF D8, the JPEG start-of-image
        // marker, so what reaches the server is JPEG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(servidor.arquivos(501).get(0), 2));
    }

    @Test
    public void dadosDeRedirecionamentoMudamUrlHostEAcrescentamOServidor() throws Exception {
        // Without stored redirection data, OS 601 gets REDIRECT both for the user list and for the
        // photo upload.
        Intent usuarios = pedido(Constants.ACTION_SEND_HTTP_USUARIOS, Constants.URL_SOMASEG_USUARIOS).putExtra("idOs", 601);
        assertEquals("REDIRECT", new JSONObject(executa(usuarios, Constants.ACTION_RECEIVE_HTTP_USUARIOS)).getString("message"));
        assertEquals("REDIRECT", new JSONObject(executa(foto(601), Constants.ACTION_RECEIVE_HTTP_SEND_FOTO)).getString("message"));

        app.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit().putString("urlRedirecionamento", "127.0.0.1:18443")
                .putString("hostRedirecionamento", "banco-beta.interno").putString("idServidorEmpresa", "2").commit();
        // Once urlRedirecionamento, hostRedirecionamento and idServidorEmpresa are stored, the
        // same two requests succeed: the list reports zero users and the server holds one file for
        // OS 601.
        assertEquals(0, new JSONObject(executa(usuarios, Constants.ACTION_RECEIVE_HTTP_USUARIOS)).getInt("countUsuarios"));
        assertEquals("OK", new JSONObject(executa(foto(601), Constants.ACTION_RECEIVE_HTTP_SEND_FOTO)).getString("message"));
        assertEquals(1, servidor.arquivos(601).size());
    }

    @Test
    public void statusDeErroOuServidorForaRespondemVazio() throws Exception {
        Intent semEndpoint = pedido(Constants.ACTION_SEND_HTTP_REGID, Constants.URL_GET_URL_VIGILLARE);
        // Sending a REGID request to a different URL gives an error status, and the reply is the
        // empty string, not null.
        assertEquals("", executa(semEndpoint, Constants.ACTION_RECEIVE_HTTP_REGID));

        // With the server stopped, both a plain request and a file upload reply with the empty
        // string.
        servidor.parar();
        assertEquals("", executa(pedido(Constants.ACTION_SEND_HTTP_REGID, Constants.URL_SOMASEG_REGID), Constants.ACTION_RECEIVE_HTTP_REGID));
        assertEquals("", executa(foto(501), Constants.ACTION_RECEIVE_HTTP_SEND_FOTO));
    }
}
