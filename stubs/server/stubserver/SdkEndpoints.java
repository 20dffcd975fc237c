package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stub server endpoints for the SDK's tests (speed test, server list, results, telemetry logs, TCP
 * echo, UDP sink). Besides request bodies (text()), StubServer.received records under
 * "GET /path" the bytes each download streamed, under "POST /path" the bytes each upload delivered,
 * under "tcp:9999" each echoed sequence number and under "udp:5000" the datagram bytes received.
 */
class SdkEndpoints {

    /** Size of one download body: big enough that the workers rarely start a new request. */
    static final int DOWNLOAD_BYTES = 32 * 1024 * 1024;
    static final String[] DOMAINS = {"speed.cdn-test.example", "speedtest.example"};

    static void register() {
        // Speed test files: a listed server's DownloadFolderPath/UploadFolderPath and custom URLs.
        StubServer.route("/speedtest/", ex -> {
            if ("POST".equals(ex.getRequestMethod())) upload(ex);
            else download(ex);
        });
        // Server list (the URL comes from the licence profile or the job config).
        StubServer.route("/speedtest/servers", SdkEndpoints::servers);
        StubServer.route("/TakenTests.svc/json/SaveMobileTakenTest", SdkEndpoints::saveTakenTest);
        for (String log : new String[]{"/logs", "/logw", "/logA"}) {
            StubServer.route(log, ex -> {
                String body = StubServer.text(ex);
                StubServer.send(ex, body.isEmpty() ? 400 : 200, "text/plain", body.isEmpty() ? "empty" : "OK");
            });
        }
        StubServer.route("/cdn-cgi/trace", SdkEndpoints::trace);
        daemon("stub-tcp-echo", SdkEndpoints::tcpEcho);
        daemon("stub-udp-sink", SdkEndpoints::udpSink);
    }

    private static void record(String key, String value) {
        StubServer.received.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    private static void download(HttpExchange ex) throws IOException {
        byte[] block = new byte[64 * 1024];
        new Random().nextBytes(block);
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, DOWNLOAD_BYTES);
        long sent = 0;
        try (OutputStream out = ex.getResponseBody()) {
            while (sent < DOWNLOAD_BYTES) {
                int n = (int) Math.min(block.length, DOWNLOAD_BYTES - sent);
                out.write(block, 0, n);
                sent += n;
            }
        } catch (IOException stopped) {
            // the worker stops reading and disconnects when its stage ends
        } finally {
            record("GET " + ex.getRequestURI().getPath(), String.valueOf(sent));
        }
    }

    private static void upload(HttpExchange ex) throws IOException {
        long count = 0;
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buf)) > 0; ) count += n;
        } catch (IOException dropped) {
            // the worker disconnects without ending its chunked body: what arrived still counts
        }
        record("POST " + ex.getRequestURI().getPath(), String.valueOf(count));
        StubServer.send(ex, 200, "text/plain", "size=" + count);
    }

    /** Servers near the user's location in the request; the client's IP is the caller's address. */
    private static void servers(HttpExchange ex) throws IOException {
        JsonObject user = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject().getAsJsonObject("userObject");
        JsonObject where = user.getAsJsonObject("Location");
        if (user.getAsJsonObject("Client").get("Id").getAsInt() == 0) {
            StubServer.send(ex, 403, "text/plain", "unknown client");
            return;
        }
        String mnc = StubServer.params(ex.getRequestURI().getRawQuery()).getOrDefault("mnc", "");
        JsonArray list = new JsonArray();
        for (int i = 0; i < DOMAINS.length; i++) {
            JsonObject location = new JsonObject();
            location.addProperty("City", "Loopback " + (i + 1));
            location.addProperty("CountryCode", mnc.length() >= 3 ? "MCC" + mnc.substring(0, 3) : "");
            location.addProperty("IPAddress", ex.getRemoteAddress().getAddress().getHostAddress());
            for (String key : new String[]{"Latitude", "Longitude", "Accuracy"}) {
                location.add(key, where == null ? null : where.get(key));
            }
            JsonObject server = new JsonObject();
            server.addProperty("Id", i + 1);
            server.addProperty("Domain", DOMAINS[i]);
            server.addProperty("Version", 1);
            server.add("Location", location);
            server.addProperty("Scheme", "https");
            server.addProperty("Script", "php");
            server.addProperty("DownloadFolderPath", "/speedtest/");
            server.addProperty("UploadFolderPath", "/speedtest/");
            server.addProperty("closeServer", i == 0);
            list.add(server);
        }
        StubServer.json(ex, list.toString());
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void saveTakenTest(HttpExchange ex) throws IOException {
        JsonObject test = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject().getAsJsonObject("mobileTakenTest");
        String provider = string(test, "NetworkOperatorName");
        if (provider.isEmpty()) provider = string(test, "CarrierName");
        JsonObject location = new JsonObject();
        location.addProperty("IPAddress", ex.getRemoteAddress().getAddress().getHostAddress());
        JsonObject user = new JsonObject();
        user.add("Id", test.getAsJsonObject("User").get("Id"));
        user.add("Location", location);
        JsonObject title = new JsonObject();
        title.addProperty("Title", provider);
        JsonObject result = new JsonObject();
        result.addProperty("Id", StubServer.received.get(ex.getRequestURI().getPath()).size());
        result.add("User", user);
        result.add("Provider", title);
        result.add("Download", test.get("Download"));
        result.add("Upload", test.get("Upload"));
        JsonObject answer = new JsonObject();
        answer.add("SaveMobileTakenTestResult", result);
        StubServer.json(ex, answer.toString());
    }

    /** The CDN's trace: the point of presence follows the host's region label (uk.cdn-test.example -> LHR). */
    private static void trace(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        Map<String, String> colos = Map.of("uk", "LHR", "de", "FRA", "fr", "CDG", "us", "IAD");
        String region = host.split("\\.")[0];
        // The reply carries only these fields, and both colo and loc come from the first label of
        // the Host name, with an unlisted label giving IAD. The real CDN trace lists more fields,
        // takes colo from the data centre that served the request, and takes loc from where the
        // caller's address is located.
        StubServer.send(ex, 200, "text/plain", "fl=1f1\nh=" + host
                + "\nip=" + ex.getRemoteAddress().getAddress().getHostAddress()
                + "\nts=" + System.currentTimeMillis() / 1000.0
                + "\nvisit_scheme=" + (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http")
                + "\nuag=" + ex.getRequestHeaders().getFirst("User-Agent")
                + "\ncolo=" + colos.getOrDefault(region, "IAD")
                + "\nloc=" + region.toUpperCase() + "\n");
    }

    /** TCP latency echo: int32 seq | 'N','Q' | int16 len | len bytes -> same seq, 'N','A', len bytes. */
    private static void tcpEcho() throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999));
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (Socket s = socket) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    byte[] header = new byte[8];
                    while (true) {
                        in.readFully(header);
                        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                        int seq = h.getInt();
                        boolean query = header[4] == 'N' && header[5] == 'Q';
                        short length = h.getShort(6);
                        byte[] payload = new byte[Math.max(length, 0)];
                        in.readFully(payload);
                        if (!query) continue;
                        ByteBuffer reply = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
                        reply.putInt(seq).put((byte) 'N').put((byte) 'A').putShort(length).put(payload);
                        out.write(reply.array());
                        out.flush();
                        record("tcp:9999", String.valueOf(seq));
                    }
                } catch (IOException closed) {
                    // the client ended the test
                }
            }, "stub-tcp-conn").start();
        }
    }

    /** UDP sink on the gateway's port 5000: accepts datagrams and counts their bytes. */
    private static void udpSink() throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5000));
        socket.setReceiveBufferSize(4 * 1024 * 1024);
        AtomicLong total = new AtomicLong();
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        while (true) {
            socket.receive(packet);
            List<String> value = Collections.singletonList(String.valueOf(total.addAndGet(packet.getLength())));
            StubServer.received.put("udp:5000", value);
        }
    }

    interface Loop {
        void run() throws IOException;
    }

    private static void daemon(String name, Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (BindException e) {
                // already served by another copy of this program
            } catch (IOException e) {
                System.err.println(name + ": " + e);
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
