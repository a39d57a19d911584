/*
 * Gathers the app-wide constants: permission request codes, intent and broadcast action names,
 * notification channel ids and names, and server endpoint URLs. Every action name is the
 * application id plus ".action." and a suffix, which keeps it distinct from other apps' actions.
 * Most actions come in SEND/RECEIVE pairs. The signature pair, for example, is used by
 * AssinarActivity: SEND names the request given to HttpService, and RECEIVE names the local
 * broadcast carrying the reply. Each endpoint URL is a fixed path appended to BuildConfig.URL, and
 * HOST and the database values are copied straight from BuildConfig.
 */
package br.com.tallevel.somasegtecnico;

public final class Constants {

    //OUTROS
    public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;

    /**
     * Request codes passed to requestPermissions. Results come back keyed by these numbers, so
     * each must differ from every other request code in the app. IMAGE_PERMISSION is the code
     * AssinarActivity uses for storage access.
     */
    public static final int GPS_PERMISSION = 101;
    public static final int IMAGE_PERMISSION = 103;

    /**
     * For example, this one evaluates to "br.com.tallevel.somasegtecnico.action.GET_TOKEN_PUSHY".
     */
    public static final String ACTION_GET_TOKEN_PUSHY = PACKAGE_NAME + ".action.GET_TOKEN_PUSHY";
    public static final String ACTION_RECUPEROU_TOKEN_PUSHY = PACKAGE_NAME + ".action.RECUPEROU_TOKEN_PUSHY";

    public static final String ACTION_GET_TOKEN_AWS = PACKAGE_NAME + ".action.GET_TOKEN_AWS";
    public static final String ACTION_RECUPEROU_TOKEN_AWS = PACKAGE_NAME + ".action.RECUPEROU_TOKEN_AWS";

    /**
     * AssinarActivity listens for this action and reads an "idOs" extra from it to announce a
     * newly assigned order.
     */
    public static final String ACTION_RECEIVE_PUSH = PACKAGE_NAME + ".action.ACTION_RECEIVE_PUSH";

    public static final String ACTION_GET_GPS_POSITION = PACKAGE_NAME + ".action.GET_GPS_POSITION";
    /**
     * The string ends in "RECEIVE_GPS_HTTP" rather than the constant's name. Sender and receiver
     * match only if both use this constant.
     */
    public static final String ACTION_RECEIVE_GPS_POSITION = PACKAGE_NAME + ".action.RECEIVE_GPS_HTTP";

    public static final String ACTION_SEND_HTTP_LOGIN = PACKAGE_NAME + ".action.SEND_HTTP_LOGIN";
    public static final String ACTION_RECEIVE_HTTP_LOGIN = PACKAGE_NAME + ".action.RECEIVE_HTTP_LOGIN";

    public static final String ACTION_SEND_HTTP_OS = PACKAGE_NAME + ".action.SEND_HTTP_OS";
    public static final String ACTION_RECEIVE_HTTP_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_OS";

    public static final String ACTION_SEND_HTTP_ACAO_OS = PACKAGE_NAME + ".action.SEND_HTTP_ACAO_OS";
    public static final String ACTION_RECEIVE_HTTP_ACAO_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_ACAO_OS";

    public static final String ACTION_SEND_HTTP_DESCREVER_OS = PACKAGE_NAME + ".action.SEND_HTTP_DESCREVER_OS";
    public static final String ACTION_RECEIVE_HTTP_DESCREVER_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_DESCREVER_OS";

    public static final String ACTION_SEND_HTTP_HISTORICO = PACKAGE_NAME + ".action.SEND_HTTP_HISTORICO";
    public static final String ACTION_RECEIVE_HTTP_HISTORICO = PACKAGE_NAME + ".action.RECEIVE_HTTP_HISTORICO";

    public static final String ACTION_SEND_HTTP_HISTORICOA = PACKAGE_NAME + ".action.SEND_HTTP_HISTORICOA";
    public static final String ACTION_RECEIVE_HTTP_HISTORICOA = PACKAGE_NAME + ".action.RECEIVE_HTTP_HISTORICOA";

    public static final String ACTION_SEND_HTTP_SEND_FOTO = PACKAGE_NAME + ".action.SEND_HTTP_SEND_FOTO";
    public static final String ACTION_RECEIVE_HTTP_SEND_FOTO = PACKAGE_NAME + ".action.RECEIVE_HTTP_SEND_FOTO";

    public static final String ACTION_SEND_HTTP_GET_URL_VIGILLARE = PACKAGE_NAME + ".action.SEND_HTTP_GET_URL_VIGILLARE";
    public static final String ACTION_RECEIVE_HTTP_GET_URL_VIGILLARE = PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_URL_VIGILLARE";

    public static final String ACTION_SEND_HTTP_DETALHE_OS = PACKAGE_NAME + ".action.SEND_HTTP_DETALHE_OS";
    public static final String ACTION_RECEIVE_HTTP_DETALHE_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_DETALHE_OS";

    /**
     * AssinarActivity starts HttpService with the SEND action and listens for the RECEIVE action,
     * whose "HttpResult" extra carries the JSON reply.
     */
    public static final String ACTION_RECEIVE_HTTP_ASSINATURA = PACKAGE_NAME + ".action.RECEIVE_HTTP_ASSINATURA";
    public static final String ACTION_SEND_HTTP_ASSINATURA = PACKAGE_NAME + ".action.SEND_HTTP_ASSINATURA";

    public static final String ACTION_SEND_HTTP_REGID = PACKAGE_NAME + ".action.SEND_HTTP_REGID";
    public static final String ACTION_RECEIVE_HTTP_REGID = PACKAGE_NAME + ".action.RECEIVE_HTTP_REGID";

    public static final String ACTION_SEND_HTTP_INFO_EMPRESA = PACKAGE_NAME + ".action.SEND_HTTP_INFO_EMPRESA";
    public static final String ACTION_RECEIVE_HTTP_INFO_EMPRESA = PACKAGE_NAME + ".action.RECEIVE_HTTP_INFO_EMPRESA";

    //ZONAS
    public static final String ACTION_SEND_HTTP_ZONAS = PACKAGE_NAME + ".action.SEND_HTTP_ZONAS";
    public static final String ACTION_RECEIVE_HTTP_ZONAS = PACKAGE_NAME + ".action.RECEIVE_HTTP_ZONAS";

    //USUARIOS
    public static final String ACTION_SEND_HTTP_USUARIOS = PACKAGE_NAME + ".action.SEND_HTTP_USUARIOS";
    public static final String ACTION_RECEIVE_HTTP_USUARIOS = PACKAGE_NAME + ".action.RECEIVE_HTTP_USUARIOS";

    /*
    AWS_COGNITO: identificador do pool do Cognito
    AWS_ARN: ARN da aplicação no SNS
    */
    public static final String AWS_COGNITO = "us-east-1:00000000-0000-0000-0000-000000000000";
    public static final String AWS_ARN = "arn:aws:sns:us-east-1:000000000000:app/GCM/SomasegTecnicoAndroid";

    //Channel build Oreo
    public static final String ANDROID_CHANNEL_ID_PUSH = PACKAGE_NAME + ".PUSH";
    public static final String ANDROID_CHANNEL_NAME_PUSH = "Receber notificações de novas OSs";
    public static final String ANDROID_CHANNEL_ID_BACKGROUND = PACKAGE_NAME + ".BACKGROUND";
    public static final String ANDROID_CHANNEL_NAME_BACKGROUND = "Atualizar informações em segundo plano";

    //TAG DEBUG
    public static final String TAG_DEBUG = "somasegTecnico";

    /**
     * AssinarActivity forwards HOST and the two database values to HttpService as intent extras.
     */
    public static final String HOST = BuildConfig.HOST;
    public static final String URL_SOMASEG = BuildConfig.URL;
    public static final String DBUSERNAME = BuildConfig.DBUSERNAME;
    public static final String DBPASSWORD = BuildConfig.DBPASSWORD;

    /**
     * BuildConfig.URL is a compile-time constant, so each of these URLs is a constant expression
     * that javac inlines into every class using it.
     */
    public static final String URL_SOMASEG_LOGIN = URL_SOMASEG + "/mobile/loginTecnicoSomaseg";
    public static final String URL_SOMASEG_OS = URL_SOMASEG + "/mobile/getOsSomaseg";
    public static final String URL_GET_URL_VIGILLARE = URL_SOMASEG + "/acionamento/getUrlVigillare";

    public static final String URL_SOMASEG_ACAO_OS = URL_SOMASEG + "/mobile/acaoOsSomaseg";
    public static final String URL_SOMASEG_DESCREVER_OS = URL_SOMASEG + "/mobile/descreverOsSomaseg";

    public static final String URL_SOMASEG_HISTORICO = URL_SOMASEG + "/mobile/historicoTecnicoSomaseg";
    public static final String URL_SOMASEG_HISTORICOA = URL_SOMASEG + "/mobile/getHistoricoAtendimentoSomaseg";

    public static final String URL_SEND_FOTO = URL_SOMASEG + "/mobile/sendFoto";
    /**
     * Endpoint that AssinarActivity passes to HttpService as the "Url" extra for the signature
     * upload.
     */
    public static final String URL_SEND_ASSINATURA = URL_SOMASEG + "/mobile/assinaturaOs";
    
    public static final String URL_GET_INFO_EMPRESA = URL_SOMASEG + "/mobile/getInfoEmpresaTecnico";

    public static final String URL_SOMASEG_DETALHE_OS = URL_SOMASEG + "/mobile/getDetalheSomaseg";
    public static final String URL_SOMASEG_REGID = URL_SOMASEG + "/mobile/regIdTecnicoMakaw";

    public static final String URL_SOMASEG_ZONAS = URL_SOMASEG + "/mobile/getZonasSContaSomaseg";
    public static final String URL_SOMASEG_USUARIOS = URL_SOMASEG + "/mobile/getUsuariosSContaSomaseg";
}
