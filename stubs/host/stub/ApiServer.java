// Stand-in for the WelleVex API server and the vendor's update server: HTTPS on port 443 of this
// machine (stubs/hosts points the app's hostnames here), with the self-signed key that the build
// makes, serving /api/ from stubs/api-data.json (sign-in, companies and their documents; tokens
// live in memory) and /tsd/updates/ from its "update" settings and the APK they name.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.security.MessageDigest;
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

/**
 * Start reads the JSON once and serves on the loopback address with the key pair from the JVM's
 * trust store. Every handler is wrapped by answer. Under /api/, every path except a POST to login/
 * needs a "Token" header that login put in TOKENS, and then it goes to companies or document
 * lookup. Under /tsd/updates/, the manifest and the APK name are rebuilt from the current "update"
 * settings on each request, so a test's change through update() shows on the next request.
 */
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
        server.createContext("/api/", answer(ApiServer::api));
        server.createContext("/tsd/updates/", answer(ApiServer::updates));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Answers 500 when the handler fails, and closes the exchange either way. */
    private static HttpHandler answer(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception error) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        };
    }

    private static void api(HttpExchange exchange) throws Exception {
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
        else {
            JSONObject found = document.matches() ? document(document) : null;
            if (found != null) send(exchange, 200, found);
            else send(exchange, 404, new JSONObject().put("detail", "Not found."));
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

    /** The update's settings, which a test may change. */
    public static JSONObject update() throws Exception {
        return data.getJSONObject("update");
    }

    /** The manifest takes the settings, and the size and hash of the APK served now. */
    private static void updates(HttpExchange exchange) throws Exception {
        JSONObject settings = update();
        byte[] apk = Files.readAllBytes(Paths.get(settings.getString("apk")));
        String name = "/tsd/updates/wellevex-" + settings.getInt("versionCode") + ".apk";
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/tsd/updates/latest.json")) {
            JSONObject manifest = new JSONObject(settings.toString());
            manifest.remove("apk");
            send(exchange, 200, manifest.put("apkUrl", "https://vendor.example" + name).put("size", apk.length)
                .put("sha256", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)))));
        } else if (path.equals(name)) send(exchange, 200, apk, "application/vnd.android.package-archive");
        else send(exchange, 404, new JSONObject().put("detail", "Not found."));
    }

    private static JSONObject document(Matcher match) throws Exception {
        JSONObject documents = data.getJSONObject("companies").getJSONObject(match.group(1)).optJSONObject(match.group(2));
        return documents == null ? null : documents.optJSONObject(match.group(3));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
