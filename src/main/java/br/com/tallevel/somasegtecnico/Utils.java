package br.com.tallevel.somasegtecnico;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Helpers shared by the screens and HttpService. The server data lives in the "DataFile"
 * preferences, where HttpService.getDadosRedirect reads it for every request.
 */
public class Utils {
    /**
     * One list for both saving and clearing, so the two always touch the same keys.
     */
    private static final String[] DADOS_SERVIDOR = {"urlRedirecionamento", "hostRedirecionamento", "idServidorEmpresa"};

    /**
     * Stores the redirect data that the reply holds. A reply without any of it is still saved, so
     * a plain OK counts as success. Returns false only if the preferences could not be written.
     */
    public static boolean salvarDadosServidor(Context context, JSONObject objRetorno) {
        try {
            SharedPreferences.Editor preferencia = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
            for (String chave : DADOS_SERVIDOR) {
                // Keys the reply lacks keep their stored value.
                if (objRetorno.has(chave)) {
                    preferencia.putString(chave, objRetorno.getString(chave));
                }
            }
            // commit writes synchronously and reports whether it succeeded.
            return preferencia.commit();
        } catch (Exception ex) {
            System.out.println("Houve um erro ao salvar os dados do servidor: " + ex.getMessage());
            return false;
        }
    }

    public static void limparDadosServidor(Context context) {
        SharedPreferences.Editor preferencia = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
        for (String chave : DADOS_SERVIDOR) {
            preferencia.remove(chave);
        }
        preferencia.commit();
    }

    /**
     * A new file in the app's Pictures folder for an upload: "file" holds the File and "filename"
     * its path. Signatures are PNG, photos JPEG.
     */
    public static HashMap createImageFile(Context context, boolean isSignature) {
        // mkdirs returns false when the folder already exists, and its result is not checked.
        File pasta = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SomasegTecnico");
        pasta.mkdirs();
        // The millisecond part keeps two files made in the same second apart.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        // Only the File object is made here. Nothing is written to disk.
        File arquivo = new File(pasta, (isSignature ? "ASS_" : "IMG_") + timeStamp + (isSignature ? ".png" : ".jpg"));
        HashMap<String, Object> dataFile = new HashMap<>();
        dataFile.put("file", arquivo);
        dataFile.put("filename", arquivo.getAbsolutePath());
        return dataFile;
    }
}
