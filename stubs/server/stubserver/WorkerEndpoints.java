package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Stub server endpoints for the SDK's background work: passive, probe and connection-issue logs,
 * the remote job config (config-cc.json), the Wi-Fi care device configs and results, and a UPnP
 * internet gateway (an SSDP responder on UDP 1900 of this machine, its description and its WAN
 * byte counters, which are this machine's loopback counters).
 */
public class WorkerEndpoints {

    /** The client apps the job config server runs jobs for. */
    static final String[] APP_IDS = {"com.bradania.wifiscan"};
    /** Wi-Fi care state per customer device id: {"Settings":{...},"BSSIDs":[...]}. */
    static final Map<String, JsonObject> devices = new ConcurrentHashMap<>();

    /** What the vendor's side does once a customer's access point is known: Wi-Fi care may test on it. */
    public static void addAccessPoint(String deviceId, String bssid) {
        JsonObject device = device(deviceId);
        synchronized (device) {
            JsonArray bssids = device.getAsJsonArray("BSSIDs");
            if (!bssids.contains(new JsonPrimitive(bssid))) bssids.add(bssid);
        }
    }

    private static JsonObject device(String id) {
        return devices.computeIfAbsent(id, k -> {
            JsonObject d = new JsonObject();
            d.add("Settings", new JsonObject());
            d.add("BSSIDs", new JsonArray());
            return d;
        });
    }

    static void register() {
        // The SDK's fixed addresses (the 1.1.1.1:853 reachability check, the SSDP group) point at
        // this machine while the stub serves, unless a run sets them itself.
        if (System.getProperty("internet.check.address") == null)
            System.setProperty("internet.check.address", "127.0.0.1:" + Integer.getInteger("stub.https.port", 443));
        if (System.getProperty("ssdp.address") == null) System.setProperty("ssdp.address", "127.0.0.1");

        // Passive measurement reports (gzip+Base64 body): stored as received.
        StubServer.route("/logPM", ex -> {
            String body = StubServer.text(ex);
            StubServer.send(ex, body.isEmpty() ? 400 : 200, "text/plain", body.isEmpty() ? "empty" : "OK");
        });
        // Probe command results and probe logins (logc), connection-issue reports (logCI): JSON.
        StubServer.route("/logc", ex -> log(ex, "Result", "FcmToken"));
        StubServer.route("/logCI", ex -> log(ex, "ConnectionIssue"));
        for (String cc : Locale.getISOCountries()) {
            StubServer.route("/config-" + cc.toLowerCase(Locale.US) + ".json", WorkerEndpoints::config);
        }
        StubServer.route("/Customer/GetWifiScanCustomerDeviceConfig", ex -> {
            String id = StubServer.params(ex.getRequestURI().getRawQuery()).get("customerDeviceID");
            if (id == null || id.isEmpty()) { StubServer.send(ex, 400, "text/plain", "customerDeviceID missing"); return; }
            StubServer.json(ex, deviceConfig(id).toString());
        });
        StubServer.route("/Customer/UpdateWifiScanCustomerDeviceConfig", WorkerEndpoints::updateDevice);
        StubServer.route("/Users.svc/json/InsertWifiScanResults", WorkerEndpoints::insertResults);
        StubServer.route("/upnp/rootDesc.xml", WorkerEndpoints::igdDescription);
        StubServer.route("/ctl/CommonIfCfg", WorkerEndpoints::igdCounters);
        Thread ssdp = new Thread(WorkerEndpoints::ssdp, "stub-ssdp");
        ssdp.setDaemon(true);
        ssdp.start();
    }

    /** A JSON report that carries one of the keys: 200, else 400. */
    private static void log(HttpExchange ex, String... keys) throws IOException {
        JsonObject report;
        try {
            report = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServer.send(ex, 400, "text/plain", "not JSON");
            return;
        }
        for (String key : keys) {
            if (report.has(key)) { StubServer.send(ex, 200, "text/plain", "OK"); return; }
        }
        StubServer.send(ex, 400, "text/plain", "no " + String.join("/", keys));
    }

    /** The job config of the requested country: one country-wide grid job whose commands ping the caller. */
    private static void config(HttpExchange ex) throws IOException {
        String cc = ex.getRequestURI().getPath().substring("/config-".length(), "/config-".length() + 2);
        String caller = ex.getRemoteAddress().getAddress().getHostAddress();
        JsonArray commands = new JsonArray();
        for (String type : new String[]{"wifi", "mobile"}) {
            JsonObject command = new JsonObject();
            command.addProperty("id", cc + "-ping-" + type);
            command.addProperty("command", "PING|host=" + caller + "|count=3|interval=300|");
            command.addProperty("connectionType", type);
            command.addProperty("count", 3);
            command.addProperty("areaInterval", 86400);
            command.addProperty("gridInterval", 3600);
            command.addProperty("runInRoaming", false);
            commands.add(command);
        }
        JsonArray apps = new JsonArray();
        for (String app : APP_IDS) apps.add(app);
        JsonArray versions = new JsonArray();
        versions.add("4.2.88-ws-1");
        JsonObject job = new JsonObject();
        job.addProperty("id", cc + "-grid");
        job.addProperty("gridSize", 1000);
        job.add("appIds", apps);
        job.add("sdkVersions", versions);
        job.add("testAreas", new JsonArray());
        job.add("ignoreAreas", new JsonArray());
        job.add("commands", commands);
        JsonArray jobs = new JsonArray();
        jobs.add(job);
        JsonObject config = new JsonObject();
        config.addProperty("version", 1);
        config.addProperty("lastModified", System.currentTimeMillis() / 1000);
        config.addProperty("checkInterval", 3600);
        config.addProperty("maxMobileMB", 50);
        config.add("jobs", jobs);
        StubServer.json(ex, config.toString());
    }

    /** The device's Wi-Fi care config; Status 404 for a device this server does not know. */
    private static JsonObject deviceConfig(String id) {
        JsonObject device = devices.get(id);
        JsonObject reply = new JsonObject();
        if (device != null) synchronized (device) { reply = device.deepCopy(); }
        reply.addProperty("Status", device == null ? 404 : 200);
        return reply;
    }

    /** Keeps the settings sent for the device; answers its config. */
    private static void updateDevice(HttpExchange ex) throws IOException {
        JsonObject update = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
        JsonElement id = update.get("CustomerDeviceID");
        if (id == null || id.getAsString().isEmpty() || !update.has("Settings")) {
            StubServer.send(ex, 400, "text/plain", "CustomerDeviceID and Settings required");
            return;
        }
        JsonObject device = device(id.getAsString());
        synchronized (device) {
            for (Map.Entry<String, JsonElement> e : update.getAsJsonObject("Settings").entrySet()) {
                device.getAsJsonObject("Settings").add(e.getKey(), e.getValue());
            }
        }
        StubServer.json(ex, deviceConfig(id.getAsString()).toString());
    }

    /** A Wi-Fi care result: its ResultJSON must unpack (gzip+Base64) to JSON; answers what it holds. */
    private static void insertResults(HttpExchange ex) throws IOException {
        JsonObject result;
        JsonObject body;
        try {
            body = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
            byte[] packed = Base64.getMimeDecoder().decode(body.get("ResultJSON").getAsString());
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
                result = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (RuntimeException | IOException e) {
            StubServer.send(ex, 400, "text/plain", "bad ResultJSON: " + e);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.add("UniqueID", body.get("UniqueID"));
        reply.addProperty("Networks", result.has("wifiNetwork") ? result.getAsJsonArray("wifiNetwork").size() : 0);
        reply.addProperty("WifiTest", result.has("wifiTestResult"));
        JsonObject answer = new JsonObject();
        answer.add("InsertWifiScanResultsResult", reply);
        StubServer.json(ex, answer.toString());
    }

    // ---- UPnP internet gateway ----

    /** Answers M-SEARCH requests for all devices, the gateway or its WAN services. */
    private static void ssdp() {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1900))) {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            while (true) {
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                String st = request.replaceAll("(?s).*\r\nST: *([^\r\n]*).*", "$1");
                if (!request.startsWith("M-SEARCH") || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice")
                        || st.startsWith("urn:schemas-upnp-org:device:InternetGatewayDevice")
                        || st.startsWith("urn:schemas-upnp-org:service:WANCommonInterfaceConfig"))) continue;
                // Every matching search gets this one reply, with ST always set to the gateway
                // device type. A UPnP device echoes the searched target in ST and answers ssdp:all
                // with one reply per device and service.
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\n"
                        + "LOCATION: http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                        + Integer.getInteger("stub.http.port", 80) + "/upnp/rootDesc.xml\r\n"
                        + "SERVER: Linux UPnP/1.1 StubIGD/1.0\r\n"
                        + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                        + "USN: uuid:stub-igd-1::urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n";
                byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            }
        } catch (BindException e) {
            // already served by another copy of this program
        } catch (IOException e) {
            System.err.println("stub-ssdp: " + e);
        }
    }

    private static void igdDescription(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        StubServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                + "<friendlyName>Stub gateway " + host + "</friendlyName><manufacturer>Stub</manufacturer>"
                + "<modelName>Loopback IGD</modelName><modelNumber>1.0</modelNumber><UDN>uuid:stub-igd-1</UDN>"
                + "<presentationURL>http://" + host + "/</presentationURL><deviceList><device>"
                + "<deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
                + "<controlURL>/ctl/CommonIfCfg</controlURL></service></serviceList></device></deviceList>"
                + "</device></root>");
    }

    /** SOAP GetTotalBytesSent / GetTotalBytesReceived: this machine's loopback byte counters. */
    private static void igdCounters(HttpExchange ex) throws IOException {
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION"));
        StubServer.text(ex);
        String name = action.contains("#GetTotalBytesSent") ? "TotalBytesSent"
                : action.contains("#GetTotalBytesReceived") ? "TotalBytesReceived" : null;
        String lo = null;
        for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
            if (line.trim().startsWith("lo:")) lo = line.trim().substring(3).trim();
        }
        if (name == null || lo == null) {
            // An unknown action gets only a bare faultstring here, whereas a UPnP device answers
            // with a UPnPError detail that carries errorCode 401 for Invalid Action.
            StubServer.send(ex, 500, "text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<s:Fault><faultstring>" + (name == null ? "Invalid Action" : "no counters") + "</faultstring></s:Fault></s:Body></s:Envelope>");
            return;
        }
        // /proc/net/dev: received bytes are the first column, sent bytes the ninth.
        String value = lo.split("\\s+")[name.equals("TotalBytesSent") ? 8 : 0];
        StubServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:Get" + name + "Response xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\">"
                + "<New" + name + ">" + value + "</New" + name + "></u:Get" + name + "Response></s:Body></s:Envelope>");
    }
}
