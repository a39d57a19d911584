// Stand-in do servidor da empresa, que aqui não existe: responde em HTTPS, só nesta máquina, os
// pedidos que o HttpService do app faz, a partir dos dados de dados.json (copiados para a memória a
// cada início) e do que o pedido traz. O certificado é o de servidor.p12, para 127.0.0.1.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorSomaseg {
    private static final int ALARMES_POR_PAGINA = 10;
    private static final Pattern NOME_PARTE = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpsServer server;
    private final JSONObject dados;
    // Arquivos enviados (fotos e assinaturas), por OS, na ordem em que chegaram.
    private final Map<Integer, List<byte[]>> arquivos = new HashMap<>();

    public ServidorSomaseg(int porta) throws Exception {
        dados = new JSONObject(new String(ler(ServidorSomaseg.class.getResourceAsStream("dados.json")), StandardCharsets.UTF_8));
        char[] senha = "somaseg".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = ServidorSomaseg.class.getResourceAsStream("servidor.p12")) {
            keyStore.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mobile/", this::trata);
        server.start();
    }

    public void parar() {
        server.stop(0);
    }

    /** Os dados em memória, com o que os pedidos já mudaram. */
    public JSONObject dados() {
        return dados;
    }

    public List<byte[]> arquivos(int idOs) {
        return arquivos.getOrDefault(idOs, new ArrayList<>());
    }

    private void trata(HttpExchange troca) throws java.io.IOException {
        byte[] corpo = ler(troca.getRequestBody());
        String tipo = troca.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = tipo != null && tipo.startsWith("multipart/form-data");
        Map<String, byte[]> campos = multipart
                ? multipart(corpo, tipo.substring(tipo.indexOf("boundary=") + 9))
                : formulario(new String(corpo, StandardCharsets.ISO_8859_1));
        String endpoint = troca.getRequestURI().getPath().substring("/mobile/".length());
        JSONObject resposta;
        try {
            synchronized (dados) {
                resposta = responde(endpoint, new Pedido(campos, !multipart), troca.getRequestHeaders().getFirst("Host"));
            }
        } catch (Exception e) {
            resposta = erro("Falha no servidor: " + e.getMessage());
        }
        byte[] saida = (resposta == null ? "" : resposta.toString()).getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.getResponseHeaders().set("Connection", "close");
        troca.sendResponseHeaders(resposta == null ? 404 : 200, saida.length == 0 ? -1 : saida.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(saida);
        }
    }

    private JSONObject responde(String endpoint, Pedido pedido, String enderecoProprio) throws Exception {
        if (!dados.getString("dbUsername").equals(pedido.bruto("dbUsername"))
                || !dados.getString("dbPassword").equals(pedido.bruto("dbPassword"))) {
            return erro("Acesso negado");
        }
        JSONObject tecnico = null;
        JSONObject os = null;
        String idEmpresa = pedido.campo("idEmpresa");
        if (endpoint.equals("loginTecnicoSomaseg")) {
            tecnico = procura("tecnicos", "login", pedido.campo("identity"));
            if (tecnico == null) {
                return erro("Login ou senha inválidos");
            }
            idEmpresa = tecnico.getString("idEmpresa");
        } else if (pedido.tem("idOs") || pedido.tem("idOS")) {
            os = procura("os", "idOs", pedido.tem("idOs") ? pedido.campo("idOs") : pedido.campo("idOS"));
            if (os == null) {
                return erro("OS não encontrada");
            }
            idEmpresa = os.getString("idEmpresa");
        } else if (pedido.tem("idTecnico")) {
            tecnico = procura("tecnicos", "idTecnico", pedido.campo("idTecnico"));
            idEmpresa = tecnico == null ? idEmpresa : tecnico.getString("idEmpresa");
        }
        JSONObject empresa = procura("empresas", "idEmpresa", idEmpresa);
        if (empresa == null) {
            return erro("Empresa não encontrada");
        }
        if (empresa.optBoolean("migrando")) {
            return new JSONObject().put("message", "MIGRANDO")
                    .put("error_message", "Os dados da sua empresa estão sendo migrados. Tente novamente mais tarde.");
        }
        // Onde o app acha que estão os dados: idServidorEmpresa, depois de um REDIRECT, ou o host.
        boolean noLugar = pedido.tem("idServidorEmpresa")
                ? empresa.getString("idServidor").equals(pedido.campo("idServidorEmpresa"))
                : empresa.getString("host").equals(pedido.campo("host"));
        if (!noLugar) {
            return new JSONObject().put("message", "REDIRECT")
                    .put("urlRedirecionamento", enderecoProprio)
                    .put("hostRedirecionamento", empresa.getString("host"))
                    .put("idServidorEmpresa", empresa.getString("idServidor"));
        }
        JSONObject conta = os == null ? null : procura("contas", "idConta", os.getString("idConta"));
        JSONObject ok = new JSONObject().put("message", "OK");
        switch (endpoint) {
            case "loginTecnicoSomaseg":
                if (!tecnico.getString("senha").equals(pedido.campo("credential"))) {
                    return erro("Login ou senha inválidos");
                }
                tecnico.put("latitude", pedido.campo("latitude")).put("longitude", pedido.campo("longitude"));
                return ok.put("idEmpresa", tecnico.getString("idEmpresa"))
                        .put("idTecnico", tecnico.getString("idTecnico"))
                        .put("metodoPushMobile", tecnico.optString("metodoPushMobile", "P"));
            case "getOsSomaseg": {
                JSONArray lista = new JSONArray();
                for (JSONObject item : lista("os")) {
                    if (item.getString("idEmpresa").equals(idEmpresa)
                            && item.getString("idTecnico").equals(pedido.campo("idTecnico"))
                            && item.getString("status").equals(pedido.campo("status"))) {
                        lista.put(new JSONObject().put("idOs", item.getInt("idOs")).put("cliente", item.getString("cliente"))
                                .put("endereco", item.getString("endereco")).put("status", item.getString("status")));
                    }
                }
                return ok.put("countOs", lista.length()).put("os", lista);
            }
            case "getDetalheSomaseg":
                for (java.util.Iterator<String> chaves = os.keys(); chaves.hasNext(); ) {
                    String chave = chaves.next();
                    ok.put(chave, os.get(chave));
                }
                return ok;
            case "acaoOsSomaseg":
                os.put("status", pedido.campo("acao")).put("descricaoAcao", pedido.campo("descricao"))
                        .put("latitudeAcao", pedido.campo("latitude")).put("longitudeAcao", pedido.campo("longitude"));
                return ok;
            case "descreverOsSomaseg":
                if (pedido.campo("acao").equals("GET")) {
                    return ok.put("acao", "GET").put("descricao", os.optString("descricao"));
                } else if (pedido.campo("acao").equals("SEND")) {
                    os.put("descricao", pedido.campo("descricao"))
                            .put("latitudeDescricao", pedido.campo("latitude")).put("longitudeDescricao", pedido.campo("longitude"));
                    return ok.put("acao", "SEND");
                }
                return erro("Ação desconhecida");
            case "historicoTecnicoSomaseg":
                return historico(ok, conta, Integer.parseInt(pedido.campo("contador")));
            case "getHistoricoAtendimentoSomaseg": {
                JSONArray lista = new JSONArray();
                for (JSONObject item : lista("os")) {
                    if (item.getString("idConta").equals(os.getString("idConta")) && item.getInt("idOs") != os.getInt("idOs")) {
                        lista.put(new JSONObject().put("idOs", item.getInt("idOs")).put("dataAbertura", item.getString("dataAbertura"))
                                .put("status", item.getString("status")).put("motivo", item.getString("motivo")));
                    }
                }
                return ok.put("countOs", lista.length()).put("os", lista);
            }
            case "getZonasSContaSomaseg":
                return ok.put("contaParticionada", conta.getBoolean("particionada"))
                        .put("countZonas", conta.getJSONArray("zonas").length()).put("zonas", conta.getJSONArray("zonas"));
            case "getUsuariosSContaSomaseg":
                return ok.put("countUsuarios", conta.getJSONArray("usuarios").length()).put("usuarios", conta.getJSONArray("usuarios"));
            case "getInfoEmpresaTecnico":
                return ok.put("tipo", pedido.campo("tipo")).put("nome", empresa.getString("nome"))
                        .put("telefone", empresa.getString("telefone")).put("email", empresa.getString("email"));
            case "regIdTecnicoMakaw":
                tecnico.put("registrationId", pedido.campo("registrationId"));
                return ok;
            case "sendFoto":
            case "assinaturaOs": {
                byte[] arquivo = pedido.campos.get("uploaded_file");
                if (arquivo == null || arquivo.length == 0) {
                    return erro("Arquivo não recebido");
                }
                arquivos.computeIfAbsent(os.getInt("idOs"), k -> new ArrayList<>()).add(arquivo);
                if (endpoint.equals("assinaturaOs")) {
                    os.put("nomeAssinante", pedido.campo("nomeAssinante"));
                }
                return ok;
            }
            default:
                return null;
        }
    }

    // Os alarmes da conta, do mais novo ao mais velho, uma página a partir de contador.
    private JSONObject historico(JSONObject ok, JSONObject conta, int contador) throws Exception {
        List<JSONObject> alarmes = new ArrayList<>();
        JSONArray todos = conta.getJSONArray("alarmes");
        for (int i = 0; i < todos.length(); i++) {
            alarmes.add(todos.getJSONObject(i));
        }
        alarmes.sort((a, b) -> b.optString("data").compareTo(a.optString("data")));
        JSONArray pagina = new JSONArray();
        for (int i = contador; i < alarmes.size() && pagina.length() < ALARMES_POR_PAGINA; i++) {
            JSONObject alarme = alarmes.get(i);
            // data: "aaaa-mm-dd hh:mm"
            String data = alarme.getString("data");
            pagina.put(new JSONObject()
                    .put("mesAno", data.substring(5, 7) + "/" + data.substring(0, 4))
                    .put("dataRecepcao", data.substring(8, 10) + "/" + data.substring(5, 7) + " " + data.substring(11))
                    .put("alarmeMensagem", alarme.getString("alarmeMensagem"))
                    .put("evento", alarme.getString("evento"))
                    .put("noParticao", alarme.getString("particao"))
                    .put("usuarioZona", alarme.getString("usuarioZona")));
        }
        return ok.put("countAlarmes", pagina.length()).put("contador", contador + pagina.length()).put("alarmes", pagina);
    }

    private List<JSONObject> lista(String nome) throws Exception {
        List<JSONObject> itens = new ArrayList<>();
        JSONArray array = dados.getJSONArray(nome);
        for (int i = 0; i < array.length(); i++) {
            itens.add(array.getJSONObject(i));
        }
        return itens;
    }

    private JSONObject procura(String nome, String chave, String valor) throws Exception {
        for (JSONObject item : lista(nome)) {
            if (item.get(chave).toString().equals(valor)) {
                return item;
            }
        }
        return null;
    }

    private static JSONObject erro(String mensagem) {
        try {
            return new JSONObject().put("message", "ERRO").put("error_message", mensagem);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ler(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // "&a=1&b=2": os valores ficam como vieram; Pedido.campo os decodifica.
    private static Map<String, byte[]> formulario(String corpo) {
        Map<String, byte[]> campos = new HashMap<>();
        for (String par : corpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(par.substring(0, igual), par.substring(igual + 1).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return campos;
    }

    private static Map<String, byte[]> multipart(byte[] corpo, String boundary) {
        Map<String, byte[]> campos = new HashMap<>();
        String texto = new String(corpo, StandardCharsets.ISO_8859_1);
        for (String parte : texto.split(Pattern.quote("--" + boundary))) {
            int fimCabecalho = parte.indexOf("\r\n\r\n");
            Matcher nome = NOME_PARTE.matcher(parte);
            if (fimCabecalho < 0 || !nome.find() || nome.start() > fimCabecalho) {
                continue;
            }
            String valor = parte.substring(fimCabecalho + 4);
            if (valor.endsWith("\r\n")) {
                valor = valor.substring(0, valor.length() - 2);
            }
            campos.put(nome.group(1), valor.getBytes(StandardCharsets.ISO_8859_1));
        }
        return campos;
    }

    private static final class Pedido {
        final Map<String, byte[]> campos;
        final boolean formulario;

        Pedido(Map<String, byte[]> campos, boolean formulario) {
            this.campos = campos;
            this.formulario = formulario;
        }

        boolean tem(String nome) {
            return campos.containsKey(nome) && !campo(nome).equals("null") && !campo(nome).isEmpty();
        }

        // O valor como chegou: dbUsername e dbPassword se comparam assim.
        String bruto(String nome) {
            byte[] valor = campos.get(nome);
            return valor == null ? null : new String(valor, StandardCharsets.ISO_8859_1);
        }

        String campo(String nome) {
            String valor = bruto(nome);
            if (valor == null || !formulario) {
                return valor;
            }
            return URLDecoder.decode(valor, StandardCharsets.UTF_8);
        }
    }
}
