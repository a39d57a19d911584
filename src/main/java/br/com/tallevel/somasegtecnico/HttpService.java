/*
 * Runs the app's network requests on a background worker. onHandleIntent reads each Intent's
 * action and extras and builds a POST body. Form requests go to SendHttpRequest, and image uploads
 * go to SendHttpRequestPhoto. Both senders pass the target through getDadosRedirect, which can
 * replace the server part of the URL, the host value and an extra idServidorEmpresa field using
 * values saved in the "DataFile" SharedPreferences, and then through getUrlVigillare. readIt turns
 * the server reply into one string, and LocalBroadcastManager sends it under a reply action paired
 * with the request. A failure during sending is reported by broadcasting that same action with an
 * empty HttpResult.
 */
package br.com.tallevel.somasegtecnico;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * IntentService queues incoming Intents and calls onHandleIntent for each one in turn on a single
 * worker thread. Requests sent to this service therefore run one after another, and a slow upload
 * delays every request queued behind it.
 */
public class HttpService extends IntentService {
    public HttpService() {
        // The name passed to super names the worker thread that IntentService creates.
        super("HttpService");
    }

    /**
     * Dispatches on the Intent action. Every branch reads the Url, Host, DbUsername and DbPassword
     * extras, adds its own fields, and picks timeouts and the reply action before calling a
     * sender. An action not matched here produces no request and no broadcast. Example:
     * ACTION_SEND_HTTP_DETALHE_OS with idOs 42 builds a body ending in &idOs=42, and the answer
     * arrives on ACTION_RECEIVE_HTTP_DETALHE_OS.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent is ignored, so nothing is sent and no reply is broadcast for it.
        if (intent != null) {
            final String action = intent.getAction();
            // Every body here begins with & because SendHttpRequest later puts &host=value in
            // front of it. Only login and senha go through encode, so an & or = typed in them is
            // percent-escaped and cannot split into extra fields. The other values are
            // concatenated in their plain string form, so a missing extra appears as the text
            // null.
            if (Constants.ACTION_SEND_HTTP_LOGIN.equals(action)) {
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");

                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                // When the latitude or longitude extra is missing, getDoubleExtra returns 0.0. The
                // body then carries latitude=0.0 instead of leaving the field out.
                String login = intent.getStringExtra("login");
                String senha = intent.getStringExtra("senha");

                //Monta parâmetros POST
                String urlParameters = "&identity=" + encode(login) + "&credential=" + encode(senha) +
                        "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&latitude=" + intent.getDoubleExtra("latitude", 0.0) +
                        "&longitude=" + intent.getDoubleExtra("longitude", 0.0);

                // Timeouts are in milliseconds: up to 15 s to establish the connection and up to
                // 10 s waiting between reads of the reply.
                int readTimeout = 10000;
                int connectTimeout = 15000;
                // The reply action is the broadcast action used both for the server's text and for
                // the empty failure reply, so receivers register for this one action.
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_LOGIN;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_DETALHE_OS.equals(action)) {
                // Fetches one order's details. idOs defaults to 0 when the extra is absent, and no
                // value in this body goes through encode.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idTecnico = intent.getStringExtra("idTecnico");
                int idOs = intent.getIntExtra("idOs", 0);

                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idTecnico=" + idTecnico + "&idOs=" + idOs;
                int readTimeout = 10000;
                int connectTimeout = 15000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_DETALHE_OS;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_ACAO_OS.equals(action)) {
                // Only descricao is encoded here. encode turns a missing descricao into the text
                // null before escaping, so the server receives descricao=null rather than an empty
                // value.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idTecnico = intent.getStringExtra("idTecnico");
                int idOs = intent.getIntExtra("idOs", 0);
                String acao = intent.getStringExtra("acao");

                String descricao = intent.getStringExtra("descricao");

                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idTecnico=" + idTecnico + "&idOs=" + idOs + "&acao=" + acao +
                        "&latitude=" + intent.getDoubleExtra("latitude", 0.0) +
                        "&longitude=" + intent.getDoubleExtra("longitude", 0.0) +
                        "&descricao=" + encode(descricao);
                int readTimeout = 10000;
                int connectTimeout = 15000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_ACAO_OS;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_DESCREVER_OS.equals(action)) {
                // Sends the same fields as the ACAO_OS branch, with descricao placed before the
                // coordinates instead of after them, and replies on its own action.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idTecnico = intent.getStringExtra("idTecnico");
                int idOs = intent.getIntExtra("idOs", 0);
                String acao = intent.getStringExtra("acao");

                String descricao = intent.getStringExtra("descricao");

                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idTecnico=" + idTecnico + "&idOs=" + idOs + "&acao=" + acao +
                        "&descricao=" + encode(descricao) +
                        "&latitude=" + intent.getDoubleExtra("latitude", 0.0) +
                        "&longitude=" + intent.getDoubleExtra("longitude", 0.0);
                int readTimeout = 10000;
                int connectTimeout = 15000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_DESCREVER_OS;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_OS.equals(action)) {
                // Lists orders filtered by the status extra, which is appended as given.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idTecnico = intent.getStringExtra("idTecnico");
                String status = intent.getStringExtra("status");
                String fragmentClassName = intent.getStringExtra("fragmentClassName");

                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idTecnico=" + idTecnico + "&status=" + status;
                int readTimeout = 20000;
                int connectTimeout = 20000;
                // The reply action is ACTION_RECEIVE_HTTP_OS with the fragmentClassName extra
                // appended. Only a receiver registered for that exact combined string gets this
                // answer. A missing extra appends the text null.
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_OS + fragmentClassName;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_ASSINATURA.equals(action)) {
                // Signature upload uses a map instead of a string body, because
                // SendHttpRequestPhoto writes each entry as a separate multipart field. idOs and
                // somaseg are stored as Integer objects and later written through String.valueOf.
                // somaseg defaults to 1 when the extra is absent.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");

                String dbUsername = intent.getStringExtra("DbUsername");
                String dbPassword = intent.getStringExtra("DbPassword");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idTecnico = intent.getStringExtra("idTecnico");
                int idOs = intent.getIntExtra("idOs", 0);
                String photoPath = intent.getStringExtra("photoPath");
                int somaseg = intent.getIntExtra("somaseg", 1);
                String nomeAssinante = intent.getStringExtra("nomeAssinante");

                HashMap parameters = new HashMap();
                parameters.put("dbUsername", dbUsername);
                parameters.put("dbPassword", dbPassword);
                parameters.put("idEmpresa", idEmpresa);
                parameters.put("idTecnico", idTecnico);
                parameters.put("idOs", idOs);
                parameters.put("photoPath", photoPath);
                parameters.put("somaseg", somaseg);
                parameters.put("nomeAssinante", nomeAssinante);

                // The 40 s timeouts allow for the image bytes travelling in the same request as
                // the form fields.
                int readTimeout = 40000;
                int connectTimeout = 40000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_ASSINATURA;
                SendHttpRequestPhoto(url, host, parameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_HISTORICO.equals(action)) {
                // This branch reads the order id from an extra keyed idOS with a capital S, while
                // every other branch uses idOs. Callers of this action must therefore put the
                // extra under idOS. It is also sent to the server as idOS, and contador defaults
                // to 0.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                int idOS = intent.getIntExtra("idOS", 0);
                int contador = intent.getIntExtra("contador", 0);
                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idOS=" + idOS + "&contador=" + contador;
                int readTimeout = 20000;
                int connectTimeout = 20000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_HISTORICO;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_USUARIOS.equals(action)) {
                // USUARIOS, ZONAS and HISTORICOA build the same body of credentials, idEmpresa and
                // idOs, and differ only in the reply action they broadcast.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                int idOS = intent.getIntExtra("idOs", 0);
                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idOs=" + idOS;
                int readTimeout = 20000;
                int connectTimeout = 20000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_USUARIOS;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_ZONAS.equals(action)) {
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                int idOS = intent.getIntExtra("idOs", 0);
                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idOs=" + idOS;
                int readTimeout = 20000;
                int connectTimeout = 20000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_ZONAS;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_SEND_FOTO.equals(action)) {
                // Photo upload shares the multipart path with the signature. Its reply action is
                // not ACTION_RECEIVE_HTTP_ASSINATURA, so SendHttpRequestPhoto recompresses the
                // image as JPEG at quality 10. somaseg is fixed at 1, and no nomeAssinante entry
                // is added.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                int idOS = intent.getIntExtra("idOs", 0);
                String idTecnico = intent.getStringExtra("idTecnico");

                String foto = intent.getStringExtra("foto");

                HashMap parameters = new HashMap();
                parameters.put("dbUsername", DbUsername);
                parameters.put("dbPassword", DbPassword);
                parameters.put("idEmpresa", idEmpresa);
                parameters.put("idTecnico", idTecnico);
                parameters.put("idOs", idOS);
                // The foto extra is stored under photoPath, the key SendHttpRequestPhoto reads the
                // source image path from.
                parameters.put("photoPath", foto);
                parameters.put("somaseg", 1);

                int readTimeout = 40000;
                int connectTimeout = 40000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_SEND_FOTO;
                SendHttpRequestPhoto(url, host, parameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_HISTORICOA.equals(action)) {
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                int idOS = intent.getIntExtra("idOs", 0);
                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idOs=" + idOS;
                int readTimeout = 20000;
                int connectTimeout = 20000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_HISTORICOA;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_INFO_EMPRESA.equals(action)) {
                // Sends idTecnico before idEmpresa, followed by the tipo extra, all appended
                // without encode.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String idTecnico = intent.getStringExtra("idTecnico");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String tipo = intent.getStringExtra("tipo");

                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idTecnico=" + idTecnico +
                        "&idEmpresa=" + idEmpresa +
                        "&tipo=" + tipo;
                int readTimeout = 20000;
                int connectTimeout = 20000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_INFO_EMPRESA;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            } else if (Constants.ACTION_SEND_HTTP_REGID.equals(action)) {
                // Sends registrationId together with the technician and company ids. All are
                // appended as given, without encode.
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idTecnico = intent.getStringExtra("idTecnico");
                String registrationId = intent.getStringExtra("registrationId");

                //Monta parâmetros POST
                String urlParameters = "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword +
                        "&idTecnico=" + idTecnico +
                        "&idEmpresa=" + idEmpresa +
                        "&registrationId=" + registrationId;
                int readTimeout = 20000;
                int connectTimeout = 20000;
                String reponseAction = Constants.ACTION_RECEIVE_HTTP_REGID;
                SendHttpRequest(url, host, urlParameters, reponseAction, readTimeout, connectTimeout);
            }
        }
    }

    //Codifica um valor digitado para o corpo do POST; nulo vira "null"
    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch that returns the
            // raw text is not expected to run. Spaces become + and reserved characters are
            // percent-escaped, as in form encoding. Example: a&b c becomes a%26b+c.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Posts a form body and broadcasts the reply text under reponseAction. The body finally
     * written is &host= followed by the resolved host and then the parameters. Example: host h and
     * parameters &idOs=5 give &host=h&idOs=5. No Content-Type header is set here. Any exception
     * leads to an empty HttpResult broadcast, including the IOException that getInputStream throws
     * for an error status.
     */
    private void SendHttpRequest(String url, String host, String urlParameters, String reponseAction, int readTimeout, int connectTimeout) {
        // Declared outside the inner try so the finally block can close it whichever step fails.
        InputStream stream = null;
        try {
            try {
                String httpUrl = url;
                String hostName = host;
                String stringurlParameters = urlParameters;
                //Obtem URL e parâmetros caso exista redirecionamento
                HashMap dadosRedirect = getDadosRedirect(url, host, urlParameters, null);
                if (dadosRedirect != null) {
                    httpUrl = (String) dadosRedirect.get("link");
                    hostName = (String) dadosRedirect.get("host");
                    stringurlParameters = (String) dadosRedirect.get("urlParameters");
                }
                //Obtem o link do seu servidor web do servidor Vigillare e o parâmetro host
                HashMap servidor = getUrlVigillare(httpUrl, hostName);
                String link = (String) servidor.get("link");
                // The host goes first in the body as a form field. The photo path sends it as its
                // own multipart part instead.
                stringurlParameters = "&host=" + servidor.get("host") + stringurlParameters;

                //Cria objeto de URL com o link
                URL urlHttp = new URL(link);
                //Abre a conexão com a url
                HttpURLConnection conn = (HttpURLConnection) urlHttp.openConnection();
                //Configura o tempo de leitura de entrada em milisegundos e connectTimeout define o parâmetro para definir o tempo limite em milissegundos
                conn.setReadTimeout(readTimeout);
                conn.setConnectTimeout(connectTimeout);
                //Configura o método para requisição POST
                conn.setRequestMethod("POST");
                //Configura o fluxo de dados de entrada(input)
                conn.setDoInput(true);
                //Configura o fluxo de dados de saida(output), que transmitirá os dados
                conn.setDoOutput(true);
                //Escreve os parâmetros no fluxo de dados de saida
                OutputStream os = conn.getOutputStream();
                // Closing the writer flushes and closes the connection's output stream, so the
                // whole body is written before the reply is requested. connect on a connection
                // that is already open has no further effect.
                PrintWriter writer = new PrintWriter(os);
                writer.print(stringurlParameters);
                writer.close();
                //inicia a conexão com a url
                conn.connect();
                //Retorno da requisição
                stream = conn.getInputStream();

                //Lê resposta servidor
                String retorno = readIt(stream);
                //Envia resposta para o Broadcast
                Intent msgIntent = new Intent(reponseAction);
                // HttpResult carries the complete reply text, with line breaks removed by readIt.
                msgIntent.putExtra("HttpResult", retorno);
                LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
            } finally {
                // This runs before the outer catch, so a failure while reading still releases the
                // reply stream before the empty reply is broadcast.
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (Exception e) {
            //Envia resposta para o Broadcast
            Intent msgIntent = new Intent(reponseAction);
            // An empty string is the failure value receivers get for this request's action.
            msgIntent.putExtra("HttpResult", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
            System.out.println("Falha SendRequest: " + e.getMessage());
        }
    }

    /**
     * Works in two phases. First it copies the image at photoPath into a new file from
     * Utils.createImageFile, recompressing it on the way. Then it posts that file plus the form
     * fields as multipart/form-data and broadcasts the reply. Failures in the first phase are only
     * logged, and the upload still runs with whatever the new file holds. Failures in the second
     * phase delete the new file and broadcast an empty HttpResult.
     */
    private void SendHttpRequestPhoto(String url, String host, HashMap datas, String reponseAction, int readTimeout, int connectTimeout) {
        String archievePath = (String) datas.get("photoPath");

        // The defaults suit photos: JPEG at quality 10, which shrinks the file strongly. A
        // signature is recognised only by the reply action being ACTION_RECEIVE_HTTP_ASSINATURA,
        // and it is kept as PNG. PNG is lossless, so Bitmap.compress ignores the quality of 100.
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        int quality = 10;
        boolean isSignature = false;
        if (reponseAction.equals(Constants.ACTION_RECEIVE_HTTP_ASSINATURA)) {
            quality = 100;
            compressFormat = Bitmap.CompressFormat.PNG;
            isSignature = true;
        }
        //cria o arquivo
        HashMap dataFile = Utils.createImageFile(this.getApplicationContext(), isSignature);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream((String) dataFile.get("filename"));
            // With a null photoPath nothing is decoded. The file just opened stays empty, and an
            // empty image part is uploaded.
            if (archievePath != null) {
                // decodeFile returns null rather than throwing when the image cannot be decoded.
                // The else branch then retries with inSampleSize 2, which halves width and height
                // and so needs about a quarter of the pixels' memory.
                Bitmap bm2 = BitmapFactory.decodeFile(archievePath);
                if (bm2 != null) {
                    bm2.compress(compressFormat, quality, fos);
                } else {
                    BitmapFactory.Options bmOptions2;
                    try {
                        bmOptions2 = new BitmapFactory.Options();
                        bmOptions2.inSampleSize = 2;
                        bm2 = BitmapFactory.decodeFile(archievePath, bmOptions2);
                        if (bm2 != null) {
                            bm2.compress(compressFormat, quality, fos);
                        } else {
                            // If both decodes fail, the new file remains empty and the upload
                            // sends zero image bytes.
                            System.out.println("Não foi possível criar o arquivo bitmap com tamanho reduzido");
                        }

                    } catch (Exception e2) {
                        Log.e("Erro ao criar o bm2", e2.getMessage());
                    }
                }
                Log.i("Photopath", archievePath);
            } else {
                Log.i("Photopath", "nulo");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Erro ao criar o arquivo", e.getMessage());
        } finally {
            try {
                // The copy is closed before the upload phase opens it for reading, so all
                // compressed bytes are on disk first.
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        InputStream inputStream = null;
        // The status code and message only feed the Log.i calls below. Receivers get the body read
        // from the input stream.
        String serverResponseMessage = "";
        int serverResponseCode = 0;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // A part starts with --***** and a line end, and the body ends with --*****-- and a line
        // end. The Content-Type header below must declare this same boundary value.
        String boundary = "*****";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // File bytes are read and written in chunks of at most 1 MiB.
        int maxBufferSize = 1024 * 1024;
        try {
            HashMap parameters = datas;
            //Obtem URL e parâmetros caso exista redirecionamento
            HashMap dadosRedirect = getDadosRedirect(url, host, null, datas);
            if (dadosRedirect != null) {
                url = (String) dadosRedirect.get("link");
                host = (String) dadosRedirect.get("host");
                parameters = (HashMap) dadosRedirect.get("parameters");
            }
            //Obtem o link do seu servidor web do servidor Vigillare e o parâmetro host
            String link;
            String hostName;
            HashMap servidor = getUrlVigillare(url, host);
            link = (String) servidor.get("link");
            hostName = (String) servidor.get("host");

            // The image part always carries this fixed file name, for both JPEG photos and PNG
            // signatures. The local file's own name is never sent.
            String nomeArquivo = "FotoManutencao.jpg";
            // cria arquivo para conversão para bytes
            FileInputStream fileInputStream = new FileInputStream((File) dataFile.get("file"));
            URL urlUpload = new URL(link);
            HttpURLConnection connUpload = (HttpURLConnection) urlUpload.openConnection();
            connUpload.setDoInput(true);
            connUpload.setDoOutput(true);
            connUpload.setUseCaches(false);

            connUpload.setReadTimeout(readTimeout);
            connUpload.setConnectTimeout(connectTimeout);

            connUpload.setRequestMethod("POST");
            connUpload.setRequestProperty("Connection", "Keep-Alive");
            connUpload.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The text after boundary= has to match the boundary variable written between the
            // parts, or the server cannot split the body.
            connUpload.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            //cria o stream de dados
            DataOutputStream outputStream = new DataOutputStream(connUpload.getOutputStream());
            //inicia o envio de dados
            //envia a imagem
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // The image is the first part, under field name uploaded_file. The blank line written
            // next separates the part headers from the raw bytes.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + nomeArquivo + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);

            // For a local file, available gives the bytes still left, so the first buffer covers
            // the whole file up to 1 MiB. Example: a 300 KB file gives one 300 KB buffer, one read
            // and one write. available then returns 0, a read of zero bytes returns 0, and the
            // loop ends.
            bytesAvailable = fileInputStream.available(); // tamanho do arquivo
            bufferSize = Math.min(bytesAvailable, maxBufferSize); // tamanho do buffer
            buffer = new byte[bufferSize];
            bytesRead = fileInputStream.read(buffer, 0, bufferSize); // Lê o arquivo
            // Envia o conteúdo do arquivo
            while (bytesRead > 0) {
                // Each pass writes the chunk just read and then sizes the next read to the bytes
                // that remain.
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes(lineEnd);
            //Fim do arquivo de imagem, continua lendo os parâmetros

            // Parâmetro host
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"host\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(hostName);
            outputStream.writeBytes(lineEnd);

            // Parâmetro dbUsername
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"dbUsername\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // dbUsername and dbPassword are cast to String and written without a null check. A
            // missing value makes writeBytes throw, which ends in the failure broadcast.
            outputStream.writeBytes((String) parameters.get("dbUsername"));
            outputStream.writeBytes(lineEnd);

            // Parâmetro dbPassword
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"dbPassword\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes((String) parameters.get("dbPassword"));
            outputStream.writeBytes(lineEnd);

            // Parâmetro idEmpresa
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            if (parameters.get("idEmpresa") != null) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"idEmpresa\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes((String) parameters.get("idEmpresa"));
                outputStream.writeBytes(lineEnd);

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // Parâmetro idOs
            if (parameters.get("idOs") != null) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"idOs\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                // idOs, somaseg and nomeAssinante go through String.valueOf, so Integer values
                // become decimal text. idEmpresa and idTecnico are cast to String instead.
                outputStream.writeBytes(String.valueOf(parameters.get("idOs")));
                outputStream.writeBytes(lineEnd);

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // Parâmetro idTecnico
            if (parameters.get("idTecnico") != null) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"idTecnico\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes((String) parameters.get("idTecnico"));
                outputStream.writeBytes(lineEnd);

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // Parâmetro somaseg
            if (parameters.get("somaseg") != null) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"somaseg\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(String.valueOf(parameters.get("somaseg")));
                outputStream.writeBytes(lineEnd);

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // Parâmetro nomeAssinante
            if (parameters.get("nomeAssinante") != null) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"nomeAssinante\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(String.valueOf(parameters.get("nomeAssinante")));
                outputStream.writeBytes(lineEnd);

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // Parâmetro idServidorEmpresa
            if (parameters.get("idServidorEmpresa") != null) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"idServidorEmpresa\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(String.valueOf(parameters.get("idServidorEmpresa")));
                outputStream.writeBytes(lineEnd);

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            outputStream.writeBytes(lineEnd);
            // The closing delimiter is the boundary followed by two hyphens. It ends the multipart
            // body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Respostas do servidor.
            serverResponseCode = connUpload.getResponseCode();
            serverResponseMessage = connUpload.getResponseMessage();
            Log.i("serverResponseCode", String.valueOf(serverResponseCode));
            Log.i("serverResponseMessage", serverResponseMessage);

            fileInputStream.close();
            outputStream.flush();
            outputStream.close();

            // getInputStream throws for an error status. Control then moves to the catch, which
            // sends the empty reply.
            inputStream = connUpload.getInputStream();
            //Lê resposta servidor
            String retorno = readIt(inputStream);
            //Envia resposta para o Broadcast
            Intent msgIntent = new Intent(reponseAction);
            msgIntent.putExtra("HttpResult", retorno);
            LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);

            if (inputStream != null) {
                inputStream.close();
            }
            // Only the recompressed copy is removed after a successful upload. The source image at
            // photoPath is left in place.
            if (dataFile != null) {
                ((File) dataFile.get("file")).delete();
            }
        } catch (Exception e) {
            // The copy is deleted on failure too, so the file made for this call is removed on
            // both outcomes of the upload phase.
            System.out.println(e.getMessage());
            e.printStackTrace();
            ((File) dataFile.get("file")).delete();
            //Envia resposta para o Broadcast
            Intent msgIntent = new Intent(reponseAction);
            msgIntent.putExtra("HttpResult", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
        }
    }

    //Ler um InputStream na String
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        // Decodes the reply as UTF-8 and joins its lines with no separator. Example: a reply with
        // lines a and b returns ab. An IOException during reading is printed, and the text read so
        // far is returned. A cut-off reply therefore reaches receivers as partial text rather than
        // as the empty failure value.
        Reader reader = new InputStreamReader(stream, "UTF-8");
        //Carrega a resposta dentro do string-builder
        StringBuilder sb = new StringBuilder();
        BufferedReader reader2 = new BufferedReader(reader);
        try {
            String line = reader2.readLine();
            while (line != null) {
                sb.append(line);
                line = reader2.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Tranforma em string e retorna.
        return sb.toString();
    }

    /**
     * Returns a map with keys link, host, urlParameters and parameters. It starts with the
     * arguments, and values saved in the DataFile preferences under urlRedirecionamento,
     * hostRedirecionamento and idServidorEmpresa override them. A preference that is missing or
     * empty leaves its value unchanged. If idServidorEmpresa is stored, it is appended to
     * urlParameters when that is non-null. Otherwise it is put into the parameters map in place,
     * so parameters must then be non-null or the put throws.
     */
    private HashMap getDadosRedirect(String link, String host, String urlParameters, HashMap parameters) {
        HashMap resultado = new HashMap();
        resultado.put("link", link);
        resultado.put("host", host);
        resultado.put("urlParameters", urlParameters);
        resultado.put("parameters", parameters);
        String urlRedirect = "";
        String hostRedirect = "";
        String idServidorEmpresa = "";
        // A failure while reading preferences is printed, and any value not yet read stays empty.
        // The matching arguments then pass through unchanged.
        try {
            //Obtem do arquivo a url de reencaminhamento e o host do servidor
            SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if (sharedpreferences.contains("urlRedirecionamento")) {
                urlRedirect = sharedpreferences.getString("urlRedirecionamento", "");
            }

            if (sharedpreferences.contains("hostRedirecionamento")) {
                hostRedirect = sharedpreferences.getString("hostRedirecionamento", "");
            }

            if (sharedpreferences.contains("idServidorEmpresa")) {
                idServidorEmpresa = sharedpreferences.getString("idServidorEmpresa", "");
            }
        } catch (Exception e) {
            System.out.println("Falha ao obter a url de redirecionamento: " + e.getMessage());
        }
        if (!urlRedirect.equals("")) {
            resultado.put("link", "https://" + link.replace(Constants.URL_SOMASEG, urlRedirect));
        }

        if (!hostRedirect.equals("")) {
            resultado.put("host", hostRedirect);
        }

        // Example: urlParameters &idOs=7 with a stored idServidorEmpresa of 3 becomes
        // &idOs=7&idServidorEmpresa=3.
        if (!idServidorEmpresa.equals("")) {
            if (urlParameters != null) {
                String novaUrlParameters = urlParameters +
                        "&idServidorEmpresa=" + idServidorEmpresa;

                resultado.put("urlParameters", novaUrlParameters);
            } else {
                parameters.put("idServidorEmpresa", idServidorEmpresa);

                resultado.put("parameters", parameters);
            }
        }
        return resultado;
    }

    /**
     * Returns a new map whose link and host are the arguments unchanged. Both senders read these
     * two keys from it, so whatever getDadosRedirect produced is what gets used.
     */
    private HashMap getUrlVigillare(String link, String host) {
        HashMap resultado = new HashMap();
        try {
            resultado.put("link", link);
            resultado.put("host", host);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return resultado;
    }
}
