/*
 * runCommand parses a ByteConverter payload and dispatches it to runPing, runHttp, runPageLoad,
 * runSpeedTest or a queued AkamaiWorker. Each finding is appended to one "|key=value" result text,
 * which sendResult posts, queuing any failed post as a BackupData row. The command runs on the
 * caller's thread, and the PAGELOAD and SPEED branches block it for up to the command timeout, so
 * runCommand must not run on the main thread. The remaining public methods read app, telephony and
 * Wi-Fi details for reports, and dataUsageMb is the only static value runCommand changes.
 */
package com.bradania.android.sdk.probe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Helpers.GdprHelper;
import com.bradania.android.sdk.Helpers.HttpClientHelper;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.bradania.android.sdk.Workers.AkamaiWorker;
import com.bradania.android.sdk.speedtest.SpeedTestRunner;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import org.json.JSONObject;

import okhttp3.Response;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the remote commands of the job config and sends their results, and reads the device,
 * app and cell details the reports carry.
 */
public class ProbeCommandsManager {

    /**
     * Base URL of the log endpoints; the command's target, or "logc" for resends, is appended to
     * it.
     */
    private static final String LOG_HOST = "https://telemetry.example/";

    /**
     * MB this app sent and received while the last command ran.
     */
    public static float dataUsageMb = 0;

    /**
     * Runs the command in converter.payload ("PROBE|id=<id><CMD><TYPE>|key=value|...|") and posts
     * the result to the log endpoint named by converter.target (and to the stored post-result URL,
     * if any); a result that cannot be sent is kept for BackupWorker. Types:
     * PING (host, count, size, ttl, timeout, interval in ms), HTTP (url, maxBytes),
     * PAGELOAD (url and the ProbeWebView extras), SPEED (download and upload URLs, else the
     * nearest listed server) and TCP (AkamaiWorker's input, queued: the worker sends its report to
     * logA). Returns the result; offline it ends with "|RETRY" and nothing runs.
     */
    public static String runCommand(Context context, ByteConverter converter) {
        // Reset first so the figure never carries over from the previous command; it stays 0 when
        // the device is offline.
        dataUsageMb = 0;
        String payload = converter.payload;
        int cmdStart = payload.indexOf("<CMD>");
        String[] fields = payload.substring(cmdStart + 5).split("\\|");
        String type = fields[0].trim().toUpperCase(Locale.US);
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            // Fields without '=' or with an empty key are skipped, a repeated key keeps its last
            // value, and a value may itself contain '='.
            if (eq > 0) {
                params.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
            }
        }

        // The result starts with the command's prefix, so the example above gives
        // "PROBE|id=7|type=PING" before any finding.
        StringBuilder result = new StringBuilder(payload.substring(0, cmdStart)).append("|type=").append(type);
        if (!CommonUtils.isNetworkConnected(context)) {
            // When offline, nothing runs and nothing is sent or queued; the RETRY mark exists only
            // in the returned text.
            return result.append("|ERROR=offline|RETRY").toString();
        }

        // Traffic is counted for the whole app uid, so any other traffic the app makes during the
        // command is included in dataUsageMb.
        int uid = android.os.Process.myUid();
        long bytesBefore = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
        try {
            if (type.equals("PING")) {
                runPing(params, result);
            } else if (type.equals("HTTP")) {
                runHttp(params, result);
            } else if (type.equals("PAGELOAD")) {
                runPageLoad(context, params, converter.timeout, result);
            } else if (type.equals("SPEED")) {
                runSpeedTest(context, params, converter.timeout, result);
            } else if (type.equals("TCP")) {
                // Only queued here; the worker runs later under WorkManager, so the result reports
                // the request id rather than a measurement.
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AkamaiWorker.class)
                        .setInputData(new Data.Builder().putAll(typed(params)).build()).build();
                WorkManager.getInstance(context).enqueue(request);
                result.append("|queued=").append(request.getId());
            } else {
                result.append("|ERROR=unknown command");
            }
        } catch (Exception e) {
            // A failure inside a branch is appended as an ERROR field, and the result is still
            // measured for data use and sent.
            SdkLogger.logThrowable(e);
            result.append("|ERROR=").append(e.getMessage());
        }
        long bytesAfter = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
        // Bytes become MB through two divisions by 1024: 3,145,728 bytes give 3.0.
        dataUsageMb = (bytesAfter - bytesBefore) / 1024f / 1024f;
        result.append("|dataUsageMb=").append(dataUsageMb);

        // Sent before returning, so the caller gets the result only after both posts, or their
        // queuing, are done.
        sendResult(context, converter, result.toString());
        return result.toString();
    }

    /** The parameters as the probes read them: true/false and whole numbers go in as such. */
    private static Map<String, Object> typed(Map<String, String> params) {
        Map<String, Object> typed = new HashMap<>();
        for (Map.Entry<String, String> p : params.entrySet()) {
            String value = p.getValue();
            typed.put(p.getKey(), value.equals("true") || value.equals("false") ? Boolean.valueOf(value)
                    : value.matches("\\d+") ? Integer.valueOf(value) : value);
        }
        return typed;
    }

    /**
     * A present value is trimmed and parsed, so " 5" gives 5; a non-numeric value throws
     * NumberFormatException, which runCommand records as an ERROR field.
     */
    private static int param(Map<String, String> params, String key, int defaultValue) {
        String value = params.get(key);
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    private static void runPing(Map<String, String> params, StringBuilder result) throws Exception {
        String host = params.get("host");
        // The host is resolved first, and an unknown host throws and ends the command with an
        // ERROR field. The defaults are 5 packets of 56 bytes, ttl 128, a 5000 ms reply timeout, a
        // 10000 ms deadline and a 1000 ms interval.
        TestResult ping = ProbeCommands.ping(host, InetAddress.getByName(host), param(params, "count", 5),
                param(params, "timeout", 5000), param(params, "deadline", 10000), param(params, "interval", 1000),
                param(params, "ttl", 128), param(params, "size", 56), true, false);
        result.append("|host=").append(host).append("|ip=").append(ping.ip)
                .append("|sent=").append(ping.sent).append("|received=").append(ping.received)
                .append("|avg=").append(ping.ping).append("|rtts=").append(TextUtils.join(",", ping.rtts));
        if (!ping.error.isEmpty()) {
            result.append("|ERROR=").append(ping.error);
        }
    }

    private static void runHttp(Map<String, String> params, StringBuilder result) throws Exception {
        // The default cap is 10 MiB, or 10,485,760 bytes.
        long maxBytes = param(params, "maxBytes", 10 * 1024 * 1024);
        long start = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(params.get("url")).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        long bytes = 0;
        try {
            int code = connection.getResponseCode();
            // Measured once the status line and headers have arrived, since getResponseCode waits
            // for them.
            long firstByte = System.currentTimeMillis() - start;
            // For status 400 and above the error body is read instead; getErrorStream can be null,
            // and the loop guard then counts 0 bytes.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] buffer = new byte[4096];
            int read;
            // Whole buffers are counted, so bytes can pass maxBytes by up to 4095 before the check
            // stops the loop.
            while (in != null && bytes < maxBytes && (read = in.read(buffer)) != -1) {
                bytes += read;
            }
            // At least 1 ms, so the division below never divides by zero.
            long time = Math.max(1, System.currentTimeMillis() - start);
            // Bits per millisecond equal kilobits per second: 1,250,000 bytes in 1000 ms give
            // 10000 speedKbps.
            result.append("|url=").append(params.get("url")).append("|code=").append(code)
                    .append("|TTFB=").append(firstByte).append("|bytes=").append(bytes)
                    .append("|time=").append(time).append("|speedKbps=").append(bytes * 8 / time);
        } finally {
            connection.disconnect();
        }
    }

    private static void runPageLoad(Context context, Map<String, String> params, int timeoutSec,
                                    StringBuilder result) throws InterruptedException {
        // The receiver's text reaches this waiting thread through the one-slot array, and the
        // latch tells the thread it has arrived.
        final String[] pageResult = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The four extras are joined with nothing between them, and a missing extra
                // appears as the text "null".
                pageResult[0] = intent.getStringExtra("result") + intent.getStringExtra("errors")
                        + intent.getStringExtra("domains") + intent.getStringExtra("urls");
                done.countDown();
            }
        };
        // ProbeWebView reads typed extras.
        Intent intent = new Intent();
        for (Map.Entry<String, Object> p : typed(params).entrySet()) {
            Object value = p.getValue();
            if (value instanceof Boolean) {
                intent.putExtra(p.getKey(), (boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(p.getKey(), (int) value);
            } else {
                intent.putExtra(p.getKey(), (String) value);
            }
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // Registered before the page load starts, so that an early result broadcast is not missed.
        broadcasts.registerReceiver(receiver, new IntentFilter("Probe.PAGELOAD"));
        ProbeWebView probe = new ProbeWebView();
        probe.startTrafficMonitor(500);
        probe.startTest(context, intent);
        // Waits up to timeoutSec; false means the page did not report in time.
        boolean finished = done.await(timeoutSec, TimeUnit.SECONDS);
        // This cleanup runs in the same order whether or not the page reported; a broadcast that
        // comes after unregistering is not delivered.
        probe.stopTrafficMonitor();
        broadcasts.unregisterReceiver(receiver);
        probe.destroyWebView();
        result.append("|url=").append(params.get("url")).append(finished ? pageResult[0] : "|ERROR=timeout");
        // Appended only when the probe has a speed, after the page fields or the timeout error.
        Float speed = probe.calculateAverageSpeed(5);
        if (speed != null) {
            result.append("|speedKbps=").append(speed);
        }
    }

    private static void runSpeedTest(Context context, Map<String, String> params, int timeoutSec,
                                     StringBuilder result) throws Exception {
        Server server = null;
        // A custom server needs both URLs; when either is missing, the runner picks the nearest
        // listed server instead.
        if (params.get("download") != null && params.get("upload") != null) {
            server = new Server();
            server.Id = Server.CUSTOM_SERVER_ID;
            server.CustomDownloadURL = params.get("download");
            server.CustomUploadURL = params.get("upload");
            // A malformed download URL throws here, before any test starts, and runCommand records
            // it as an ERROR field.
            server.Domain = new URL(server.CustomDownloadURL).getHost();
        }
        final SpeedTestResult[] outcome = new SpeedTestResult[1];
        final String[] error = new String[1];
        // Counted down by whichever ending arrives first: a result, an interruption, a fatal error
        // or a failed server fetch.
        final CountDownLatch done = new CountDownLatch(1);
        SpeedTestRunner runner = new SpeedTestRunner(server);
        runner.setListener(new SpeedTestListener() {
            @Override public void onTestStarted() { }
            @Override public void onFindingBestServerStarted() { }
            @Override public void onFetchServerFailed() { error[0] = "no server"; done.countDown(); }
            @Override public void onPingStarted() { }
            @Override public void onPingFinished(int ping) { }
            @Override public void onDownloadTestStarted() { }
            @Override public void onDownloadTestProgress(int percent, double speed, double mb) { }
            @Override public void onDownloadTestFinished(double speed) { }
            @Override public void onUploadTestStarted() { }
            @Override public void onUploadTestProgress(int percent, double speed, double mb) { }
            @Override public void onUploadTestFinished(double speed) { }
            @Override public void onTestFinished(SpeedTestResult r) { outcome[0] = r; done.countDown(); }
            @Override public void onTestInterrupted(String message) { error[0] = message; done.countDown(); }
            @Override public void onTestFatalError(String message) { error[0] = message; done.countDown(); }
            @Override public void onTestWarning(String message) { }
        });
        runner.startAsync(context);
        // On timeout the runner is stopped and the error set to "timeout"; a result that arrived
        // in the meantime still wins, because outcome is checked first.
        if (!done.await(timeoutSec, TimeUnit.SECONDS)) {
            runner.stopTest();
            error[0] = "timeout";
        }
        if (outcome[0] != null) {
            result.append("|server=").append(outcome[0].getServer().Domain).append("|ping=").append(outcome[0].getPing())
                    .append("|download=").append(outcome[0].getDownloadSpeed()).append("|upload=").append(outcome[0].getUploadSpeed());
        } else {
            result.append("|ERROR=").append(error[0]);
        }
    }

    private static void sendResult(Context context, ByteConverter converter, String result) {
        JSONObject body = new JSONObject();
        try {
            body.put("SdkVersion", converter.sdkVersion);
            body.put("Timestamp", converter.timestamp);
            body.put("Command", converter.payload);
            body.put("Result", result);
            body.put("AppID", getAppPackageName(context));
            body.put("Version", getAppVersion(context));
            body.put("UniqueID", GdprHelper.isGdpr(context) ? "NONE" : ProbePreferences.getInstance(context).getUniqueId());
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
        // The endpoint is the base URL plus the command's target, and a failed post queues the
        // body as a "logC" row for BackupWorker.
        if (!post(LOG_HOST + converter.target, body.toString())) {
            backup(context, "logC", body.toString());
        }
        // An empty default means no post-result URL is stored. When one is stored, the same body
        // is posted there as well and queued as "postResult" on failure, whatever happened to the
        // first post.
        String postResultUrl = ProbePreferences.getInstance(context).getPostResultUrl("");
        if (!postResultUrl.isEmpty() && !post(postResultUrl, body.toString())) {
            backup(context, "postResult", body.toString());
        }
    }

    private static void backup(Context context, String type, String data) {
        BackupData backupData = new BackupData();
        backupData.timestamp = System.currentTimeMillis();
        backupData.type = type;
        backupData.data = data;
        // Runs on the calling thread; the database is built without main-thread queries allowed,
        // so Room rejects this insert on the main thread.
        AppDatabase.buildDatabase(context).backupDataDao().insert(backupData);
    }

    public static boolean post(String url, String data) {
        // try-with-resources closes the response on every path. Only HTTP 200 counts as delivered,
        // so 201 or 204 also return false and lead callers to queue the data.
        try (Response response = HttpClientHelper.postSync(url, data)) {
            SdkLogger.logMessage("ProbeCommandsManager::post " + url + " -> " + response.code());
            return response.code() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            SdkLogger.logThrowableWithMessage(e, "ProbeCommandsManager::post " + url);
            return false;
        }
    }

    /**
     * Resends a command result that could not be sent; true once the log endpoint took it.
     */
    public static boolean sendBackupToLogc(Context context, String data) {
        // Always goes to the "logc" endpoint, whatever target the original command named.
        return post(LOG_HOST + "logc", data);
    }

    /**
     * Resends a command result to the stored post-result URL; false while none is stored.
     */
    public static boolean sendBackupPostResult(Context context, String data) {
        String url = ProbePreferences.getInstance(context).getPostResultUrl("");
        // The stored URL is read again at resend time, so the data goes to the URL stored now.
        return !url.isEmpty() && post(url, data);
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * MCC + MNC of the network the phone is registered on, or null without telephony.
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null ? tm.getNetworkOperator() : null;
    }

    public static String getNetworkTypeName(Context context) {
        return CommonUtils.getNetworkTypeName(context);
    }

    /**
     * RSSI of the Wi-Fi link in dBm, or null when not on Wi-Fi.
     */
    public static String getWifiRssi(Context context) {
        WifiInfo wifiInfo = CommonUtils.getWifiInfo(context);
        // Both checks are needed, because a non-null WifiInfo alone does not prove a Wi-Fi
        // connection.
        if (!CommonUtils.isWifiConnected(context) || wifiInfo == null) {
            return null;
        }
        return String.valueOf(wifiInfo.getRssi());
    }

    /**
     * The cell signal as the system describes it (Android 9 and later), or null.
     */
    public static String getSignalStrengthString(Context context) {
        TelephonyManager tm = telephony(context);
        // TelephonyManager.getSignalStrength exists from API 28, so older devices get null.
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        SignalStrength signalStrength = tm.getSignalStrength();
        return signalStrength != null ? signalStrength.toString() : null;
    }

    public static GsmCellLocation getGsmCellLocation(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            CellLocation location = tm != null ? tm.getCellLocation() : null;
            // Any non-GSM cell location, such as CDMA, gives null, and a missing location
            // permission is caught and also gives null.
            return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
        } catch (SecurityException e) {
            SdkLogger.logThrowable(e);
            return null;
        }
    }

    private static List<CellInfo> getCells(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            // A null list from the system, missing telephony and a denied permission all reach
            // callers as null, which they treat as no cells.
            return tm != null ? tm.getAllCellInfo() : null;
        } catch (SecurityException e) {
            SdkLogger.logThrowable(e);
            return null;
        }
    }

    /**
     * Maps one cell to text fields. LTE and WCDMA give type, MCC, MNC, id, area, physical id and
     * dBm, and GSM gives the same without CellPci. Any other type gives only its class name
     * without "CellInfo", so CellInfoNr gives "Nr".
     */
    private static HashMap<String, String> describeCell(CellInfo info) {
        HashMap<String, String> cell = new HashMap<>();
        if (info instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
            cell.put("CellType", "LTE");
            cell.put("CellMcc", id.getMcc() + "");
            cell.put("CellMnc", id.getMnc() + "");
            cell.put("CellId", id.getCi() + "");
            cell.put("CellArea", id.getTac() + "");
            cell.put("CellPci", id.getPci() + "");
            cell.put("CellDbm", ((CellInfoLte) info).getCellSignalStrength().getDbm() + "");
        } else if (info instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
            cell.put("CellType", "WCDMA");
            cell.put("CellMcc", id.getMcc() + "");
            cell.put("CellMnc", id.getMnc() + "");
            cell.put("CellId", id.getCid() + "");
            cell.put("CellArea", id.getLac() + "");
            cell.put("CellPci", id.getPsc() + "");
            cell.put("CellDbm", ((CellInfoWcdma) info).getCellSignalStrength().getDbm() + "");
        } else if (info instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
            cell.put("CellType", "GSM");
            cell.put("CellMcc", id.getMcc() + "");
            cell.put("CellMnc", id.getMnc() + "");
            cell.put("CellId", id.getCid() + "");
            cell.put("CellArea", id.getLac() + "");
            cell.put("CellDbm", ((CellInfoGsm) info).getCellSignalStrength().getDbm() + "");
        } else {
            cell.put("CellType", info.getClass().getSimpleName().replace("CellInfo", ""));
        }
        return cell;
    }

    /**
     * Identity and signal of the serving cell, empty when none is known.
     */
    public static HashMap<String, String> getCellIdentities(Context context) {
        List<CellInfo> cells = getCells(context);
        if (cells != null) {
            for (CellInfo info : cells) {
                // Only the first registered cell in the list is described, even when more than one
                // is registered.
                if (info.isRegistered()) {
                    return describeCell(info);
                }
            }
        }
        return new HashMap<>();
    }

    /**
     * The cells seen but not served by, keyed "<type>_<n>".
     */
    public static HashMap<String, HashMap<String, String>> getNeighborCells(Context context) {
        HashMap<String, HashMap<String, String>> neighbors = new HashMap<>();
        List<CellInfo> cells = getCells(context);
        if (cells != null) {
            for (CellInfo info : cells) {
                if (!info.isRegistered()) {
                    HashMap<String, String> cell = describeCell(info);
                    // The number is the count of neighbours already stored across all types, so
                    // the keys run LTE_0, GSM_1, LTE_2 rather than counting per type.
                    neighbors.put(cell.get("CellType") + "_" + neighbors.size(), cell);
                }
            }
        }
        return neighbors;
    }

    /**
     * The host app's version name, or "" when unknown.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName becomes "", the same as a failed lookup.
            return version != null ? version : "";
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            return "";
        }
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }
}
