// Stand-in for the WelleVex API server: HTTPS on port 443 of this machine (stubs/hosts points the
// app's hostnames here), with the self-signed key that the build makes, serving /api/ from
// stubs/api-data.json: sign-in, companies and their documents. Tokens live in memory.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    private static final Map<String, JSONObject> TOKENS = new ConcurrentHashMap<>();
    private static final Pattern DOCUMENT = Pattern.compile("comp/(\\d+)/(orders|supplies)/(\\d+)/");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static JSONObject data;

    private ApiServer() {}

    /** Starts the server once per class loader; the key store is the JVM's trust store. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api-data.json")), StandardCharsets.UTF_8));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", ApiServer::api);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void api(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            if (path.equals("login/") && exchange.getRequestMethod().equals("POST")) {
                login(exchange);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject user = authorization == null || !authorization.startsWith("Token ")
                ? null : TOKENS.get(authorization.substring(6));
            Matcher document = DOCUMENT.matcher(path);
            if (user == null) send(exchange, 401, new JSONObject().put("detail", "Invalid token."));
            else if (path.equals("companies/")) send(exchange, 200, companies(user));
            else if (document.matches() && !user.getJSONObject("companies").has(document.group(1)))
                send(exchange, 403, new JSONObject().put("detail", "Not a member of this company."));
            else if (document.matches() && document(document) != null) send(exchange, 200, document(document));
            else send(exchange, 404, new JSONObject().put("detail", "Not found."));
        } catch (Exception error) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void login(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray users = data.getJSONArray("users");
        for (int index = 0; index < users.length(); index++) {
            JSONObject user = users.getJSONObject(index);
            if (user.getString("email").equalsIgnoreCase(body.optString("email"))
                    && user.getString("password").equals(body.optString("password"))) {
                String token = new BigInteger(160, RANDOM).toString(16);
                TOKENS.put(token, user);
                JSONObject profile = new JSONObject().put("email", user.get("email"))
                    .put("first_name", user.get("first_name")).put("last_name", user.get("last_name"));
                send(exchange, 200, new JSONObject().put("token", token).put("user", profile));
                return;
            }
        }
        send(exchange, 400, new JSONObject().put("non_field_errors", new JSONArray().put("Invalid credentials.")));
    }

    private static JSONArray companies(JSONObject user) throws Exception {
        JSONArray result = new JSONArray();
        JSONObject roles = user.getJSONObject("companies");
        for (Iterator<String> ids = roles.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject company = data.getJSONObject("companies").getJSONObject(id);
            result.put(new JSONObject().put("id", Integer.parseInt(id)).put("name", company.get("name"))
                .put("role", roles.get(id)).put("stock", company.get("stock")));
        }
        return result;
    }

    private static JSONObject document(Matcher match) throws Exception {
        JSONObject documents = data.getJSONObject("companies").getJSONObject(match.group(1)).optJSONObject(match.group(2));
        return documents == null ? null : documents.optJSONObject(match.group(3));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
