package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stub server endpoints for the app's Users.svc API and web pages (api.vendor.example, service.example, web.vendor.example). */
public class AppEndpoints {

    /** Scan codes this server has issued, with the last status reported for each (200 = issued, not used yet). */
    public static final Map<String, Integer> codes = new ConcurrentHashMap<>();
    /** Last router-access status each code reported (1 waiting, 3 sharing, 0 ended). */
    public static final Map<String, Integer> routerAccess = new ConcurrentHashMap<>();
    /** Codes whose router a support agent asked to see; the app's next poll for the code is answered 416. */
    private static final Map<String, Boolean> accessRequested = new ConcurrentHashMap<>();

    /** The app's configuration this server hands out (JSON of the app's WifiConfig): its logo, result page and speed server. */
    public static volatile String config = "{\"clientId\":100,\"settings\":{\"displayViewResultForUser\":true},"
            + "\"country\":\"United Kingdom\",\"countryCode\":\"GB\",\"city\":\"London\","
            + "\"downloadUrl\":\"https://speed.cdn-test.example/speedtest/download\",\"uploadUrl\":\"https://speed.cdn-test.example/speedtest/upload\"}";

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    /** What a support agent does on the vendor's side: ask to see the router of the phone holding this code. */
    public static void requestRouterAccess(String code) {
        accessRequested.put(code, Boolean.TRUE);
    }

    static void register() {
        String svc = "/Users.svc/json/";

        StubServer.route(svc + "GetWifiScanConfig", ex -> {
            if (!"GET".equals(ex.getRequestMethod())) { StubServer.send(ex, 405, "text/plain", "GET only"); return; }
            JsonObject reply = new JsonObject();
            reply.addProperty("JsonConfig", config);
            StubServer.json(ex, reply.toString());
        });

        StubServer.route(svc + "GenerateWifiScanCode", ex -> {
            Map<String, String> form = StubServer.params(StubServer.text(ex));
            if (form.get("appID") == null) { StubServer.send(ex, 400, "text/plain", "appID missing"); return; }
            String code;
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                code = sb.toString();
            } while (codes.putIfAbsent(code, 200) != null);
            JsonObject result = new JsonObject();
            result.addProperty("WifiScanCode", code);
            JsonObject reply = new JsonObject();
            reply.add("GenerateWifiScanCodeResult", result);
            StubServer.json(ex, reply.toString());
        });

        StubServer.route(svc + "CheckWifiScanCode", ex -> {
            Map<String, String> form = StubServer.params(StubServer.text(ex));
            // A code never issued here is refused as an error (700); otherwise its last status
            // answers: 600 (already completed) and 7xx (ended with an error) are refused by the app.
            Integer status = codes.get(String.valueOf(form.get("wifiScanCode")));
            JsonObject result = new JsonObject();
            result.addProperty("Status", status == null ? 700 : status);
            JsonObject reply = new JsonObject();
            reply.add("CheckWifiScanCodeResult", result);
            StubServer.json(ex, reply.toString());
        });

        StubServer.route(svc + "UpdateWifiScanCode", ex -> {
            JsonObject body = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
            String code = body.get("WifiScanCode").getAsString();
            if (codes.replace(code, body.get("Status").getAsInt()) == null) { StubServer.send(ex, 404, "text/plain", "unknown code " + code); return; }
            StubServer.json(ex, "{\"Status\":200}");
        });

        StubServer.route(svc + "wifiScanRouterAccessChange", ex -> {
            JsonObject body = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
            String code = body.get("WifiScanCode").getAsString();
            if (!codes.containsKey(code)) { StubServer.json(ex, "{\"Status\":404}"); return; }
            int access = body.get("AccessRequestStatus").getAsInt();
            routerAccess.put(code, access);
            // A waiting app (1) is told once that an agent asked for access (416).
            boolean asked = access == 1 && accessRequested.remove(code) != null;
            StubServer.json(ex, "{\"Status\":" + (asked ? 416 : 200) + "}");
        });

        StubServer.route("/scan-flow/", ex -> {
            String code = ex.getRequestURI().getPath().substring("/scan-flow/".length());
            Integer status = codes.get(code);
            if (status == null) { page(ex, 404, "en", "Unknown test code", "No test was run with the code " + esc(code) + "."); return; }
            String device = StubServer.params(ex.getRequestURI().getRawQuery()).get("customerDeviceID");
            page(ex, 200, "en", "Test " + code, "Status of test " + code + ": " + status
                    + (status == 600 ? " (completed)" : status >= 700 ? " (ended with an error)" : " (not finished)")
                    + (device == null ? "" : "<br>Device: " + esc(device)));
        });

        StubServer.route("/wificare", ex -> {
            Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
            String device = q.get("customerDeviceID");
            String lang = q.getOrDefault("lang", "en");
            if (device == null || device.isEmpty()) { page(ex, 400, lang, "Wi-Fi care", "No device given."); return; }
            page(ex, 200, lang, "Wi-Fi care", "Wi-Fi care for device " + esc(device) + ".");
        });
    }

    private static void page(HttpExchange ex, int code, String lang, String title, String body) throws IOException {
        StubServer.send(ex, code, "text/html; charset=utf-8", "<!DOCTYPE html><html lang=\"" + esc(lang) + "\"><head><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>" + body + "</p></body></html>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
