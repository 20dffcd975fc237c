package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import api.client.NetworkGroupMessage;
import api.client.NetworkSnapshotProto;
import api.client.SubscriptionProto;
import api.client.UserSettingsProto;

import com.sun.net.httpserver.HttpExchange;

import net.jpountz.lz4.LZ4FrameInputStream;
import net.jpountz.lz4.LZ4FrameOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stub server endpoints for the cloud API (api.netscan.example, sdkapi.netscan.example). It keeps the accounts,
 * profiles and networks it was sent. Every answer is a header (status, message or "", codec: three writeUTF
 * strings) and then the payload, LZ4 frames when the request asked aenc=CODEC_LZ4. Network documents are a
 * length-delimited NetworkSnapshotProto followed by its nodes; uploads ("f") arrive LZ4-compressed.
 * Calls on account data need the token ("ct") that a profile call gave out; the licence checks always refuse
 * (kit attach fails, the licence comes back REVOKED).
 */
class CloudEndpoints {

    private static final Map<String, String> userByToken = new ConcurrentHashMap<>();
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static final Map<String, UserSettingsProto> profiles = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, byte[]>> networks = new ConcurrentHashMap<>();

    interface Call {
        void answer(HttpExchange ex, Map<String, byte[]> req, String user) throws IOException;
    }

    static void register() {
        StubServer.route("/1/getProfile", ex -> {
            Map<String, byte[]> req = request(ex);
            String login = str(req, "u"), password = str(req, "p");
            if (login != null && (password == null || !password.equals(passwords.computeIfAbsent(login, k -> password)))) {
                answer(ex, req, "AUTHFAIL", "wrong login or password", null);
                return;
            }
            String user = login != null ? login : "device-" + (str(req, "ci") != null ? str(req, "ci") : UUID.randomUUID());
            profile(ex, req, user, login != null ? login : str(req, "cn"));
        });
        StubServer.route("/1/kitAttach", ex -> answer(ex, request(ex), "AUTHFAIL", "licence refused", null));
        StubServer.route("/1/kitVerifyLicense", ex -> {
            Map<String, byte[]> req = request(ex);
            answer(ex, req, "OK", null, SubscriptionProto.newBuilder().setId(String.valueOf(str(req, "klid")))
                    .setStatus(SubscriptionProto.Status.REVOKED).build().toByteArray());
        });
        account("/1/putProfile", (ex, req, user) -> {
            UserSettingsProto sent = UserSettingsProto.parseFrom(lz4(req.get("f")));
            profiles.put(user, sent.toBuilder().setUserId(user).clearToken().build());
            answer(ex, req, "OK", null, profiles.get(user).toBuilder().setToken(str(req, "ct")).build().toByteArray());
        });
        Call identify = (ex, req, user) -> answer(ex, req, "OK", null, store(user, str(req, "s"), lz4(req.get("f"))));
        account("/1/identifyNetwork", identify);
        account("/1/kitIdentifyNetwork", identify);
        account("/1/putNetwork", (ex, req, user) -> {
            store(user, str(req, "s"), lz4(req.get("f")));
            group(ex, req, user);
        });
        account("/1/getNetwork", (ex, req, user) -> {
            byte[] doc = networks(user).get(String.valueOf(str(req, "s")));
            if (doc == null) answer(ex, req, "NOTFOUND", "no network " + str(req, "s"), null);
            else answer(ex, req, "OK", null, doc);
        });
        account("/1/removeNetwork", (ex, req, user) -> {
            if (networks(user).remove(String.valueOf(str(req, "s"))) == null) answer(ex, req, "NOTFOUND", "no network " + str(req, "s"), null);
            else group(ex, req, user);
        });
        account("/1/getNetworks", CloudEndpoints::group);
    }

    /** A call on account data: refused without a token this server gave out. */
    private static void account(String path, Call call) {
        StubServer.route(path, ex -> {
            Map<String, byte[]> req = request(ex);
            String user = str(req, "ct") == null ? null : userByToken.get(str(req, "ct"));
            if (user == null) answer(ex, req, "AUTHFAIL", "no valid token", null);
            else call.answer(ex, req, user);
        });
    }

    /** Answers the user's profile (made on first sight) with a new token, and counts the login. */
    private static void profile(HttpExchange ex, Map<String, byte[]> req, String user, String displayName) throws IOException {
        UserSettingsProto.Builder stored = profiles.computeIfAbsent(user, u -> UserSettingsProto.newBuilder().setUserId(u)
                .setDisplayName(displayName).setCreatedTime(System.currentTimeMillis()).setAccountType("FREE")
                .setLanguage(String.valueOf(str(req, "ullc"))).setCountry(String.valueOf(str(req, "ulcc"))).build()).toBuilder();
        stored.setLoginCount(stored.getLoginCount() + 1).setLastLoginTime(System.currentTimeMillis());
        profiles.put(user, stored.build());
        String token = UUID.randomUUID().toString();
        userByToken.put(token, user);
        answer(ex, req, "OK", null, stored.setToken(token).build().toByteArray());
    }

    private static Map<String, byte[]> networks(String user) {
        return networks.computeIfAbsent(user, k -> new ConcurrentHashMap<>());
    }

    /** Keeps a network document under its session, identified by the session id and owned by the user. */
    private static byte[] store(String user, String session, byte[] doc) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(doc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NetworkSnapshotProto.parseDelimitedFrom(in).toBuilder().setNetworkId(session).setOwnerId(user).build().writeDelimitedTo(out);
        in.transferTo(out);
        networks(user).put(session, out.toByteArray());
        return out.toByteArray();
    }

    /** The user's networks (their snapshot headers). */
    private static void group(HttpExchange ex, Map<String, byte[]> req, String user) throws IOException {
        NetworkGroupMessage.Builder group = NetworkGroupMessage.newBuilder();
        for (byte[] doc : networks(user).values()) group.addNetwork(NetworkSnapshotProto.parseDelimitedFrom(new ByteArrayInputStream(doc)));
        answer(ex, req, "OK", null, group.build().toByteArray());
    }

    private static void answer(HttpExchange ex, Map<String, byte[]> req, String status, String message, byte[] payload) throws IOException {
        boolean lz4 = "CODEC_LZ4".equals(str(req, "aenc"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(bytes);
        header.writeUTF(status);
        header.writeUTF(message == null ? "" : message);
        header.writeUTF(lz4 ? "CODEC_LZ4" : "CODEC_NONE");
        if (payload != null) {
            try (OutputStream out = lz4 ? new LZ4FrameOutputStream(bytes) : bytes) {
                out.write(payload);
            }
        }
        StubServer.send(ex, HttpURLConnection.HTTP_OK, "application/octet-stream", bytes.toByteArray());
    }

    private static byte[] lz4(byte[] data) throws IOException {
        if (data == null) throw new IOException("no file part");
        return new LZ4FrameInputStream(new ByteArrayInputStream(data)).readAllBytes();
    }

    private static String str(Map<String, byte[]> req, String name) {
        byte[] v = req.get(name);
        return v == null || v.length == 0 ? null : new String(v, UTF_8);
    }

    /** Query parameters and the parts of a multipart form, by name. */
    private static Map<String, byte[]> request(HttpExchange ex) throws IOException {
        Map<String, byte[]> map = new HashMap<>();
        StubServer.params(ex.getRequestURI().getRawQuery()).forEach((k, v) -> map.put(k, v.getBytes(UTF_8)));
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.contains("boundary=")) return map;
        byte[] body = StubServer.body(ex), all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] sep = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(UTF_8);
        for (int at = indexOf(all, sep, 0), next; at >= 0; at = next) {
            int start = at + sep.length + 2;
            next = indexOf(all, sep, start);
            int head = indexOf(all, "\r\n\r\n".getBytes(UTF_8), start);
            if (next < 0 || head < 0) break;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(all, start, head - start, UTF_8));
            if (name.find()) map.put(name.group(1), Arrays.copyOfRange(all, head + 4, next));
        }
        return map;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
