package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the project's servers (every *.example host the code names), run on this machine.
 * stubs/server/hosts maps those names to 127.0.0.1 (-Djdk.net.hosts.file) and stubs/server/trust.p12
 * trusts the self-signed certificate in stub.p12. HTTPS on 443 and HTTP on 80 (ports can be moved with
 * -Dstub.https.port / -Dstub.http.port); every answer is computed from the request.
 * Each part of the program registers its endpoints by path in its own class.
 */
public class StubServer {

    private static boolean started;
    /** What the endpoints received, by path: tests and the start command read it (one map per JVM, whichever class loader serves). */
    @SuppressWarnings("unchecked")
    public static final Map<String, java.util.List<String>> received = (Map<String, java.util.List<String>>)
            System.getProperties().computeIfAbsent("stubserver.received", k -> new java.util.concurrent.ConcurrentHashMap<>());

    public static synchronized void start() {
        // the copy of this class that starts last (a test's own class loader) answers, with its state
        if (System.getProperties().put("stubserver.owner", StubServer.class) == StubServer.class) return;
        if (!started) try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.https.port", 443)), 64);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pass = "stubpass".toCharArray();
            try (InputStream in = new FileInputStream(dir() + "stub.p12")) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.http.port", 80)), 64);
            for (HttpServer s : new HttpServer[]{https, http}) {
                s.createContext("/", StubServer::dispatch);
                s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
                s.start();
            }
        } catch (BindException e) {
            // already served by another copy of this program (another class loader or process)
        } catch (Exception e) {
            throw new IllegalStateException("stub server", e);
        }
        started = true;
        AppEndpoints.register();
        SdkEndpoints.register();
        CloudEndpoints.register();
        WorkerEndpoints.register();
    }

    static String dir() {
        return System.getProperty("stub.dir", "stubs/server/");
    }

    /** One table per JVM: the class loader that registered last (a test's own sandbox) answers, with its own state. */
    @SuppressWarnings("unchecked")
    private static final Map<String, HttpHandler> routes = (Map<String, HttpHandler>)
            System.getProperties().computeIfAbsent("stubserver.routes", k -> new java.util.concurrent.ConcurrentHashMap<>());

    /** Registers a handler for a path (exact match, or prefix when the path ends with '/'). */
    public static void route(String path, HttpHandler handler) {
        routes.put(path, handler);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        HttpHandler h = routes.get(path);
        if (h == null) {
            String best = null;
            for (String p : routes.keySet()) if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
            if (best != null) h = routes.get(best);
        }
        try {
            if (h == null) send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "no route " + path);
            else h.handle(ex);
        } catch (Exception e) {
            send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- helpers for the endpoint classes ----

    public static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException dropped) {
            // a client that disconnects mid-body still counts what arrived
        }
        return out.toByteArray();
    }

    public static String text(HttpExchange ex) throws IOException {
        String s = new String(body(ex), StandardCharsets.UTF_8);
        received.computeIfAbsent(ex.getRequestURI().getPath(), k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(s);
        return s;
    }

    /** Query string or form body parameters. */
    public static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public static void json(HttpExchange ex, String body) throws IOException {
        send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", body);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server up");
        Thread.currentThread().join();
    }
}
