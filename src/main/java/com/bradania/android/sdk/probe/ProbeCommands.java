/*
 * Static helpers whose only shared state is cachedCloudflareInfo. ping builds a system ping
 * command line, runs it and parses its output into a TestResult. fetchHttpResponse reads a
 * size-capped body. The Wi-Fi getters wrap CommonUtils and turn failures into null or an "ERROR"
 * text instead of throwing.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Measurements the SDK's tests and reports share: the system ping, a bounded HTTP fetch and the
 * state of the Wi-Fi link.
 */
public class ProbeCommands {

    /**
     * CF-Cache-Status values seen by the download workers of the current speed test, each followed
     * by ';'.
     */
    public static String cachedCloudflareInfo = "";

    /**
     * Matches a per-reply line such as "time=12.3 ms"; "time<1" also matches and yields 1.
     */
    private static final Pattern TIME = Pattern.compile("time[=<]([0-9.]+)");
    /**
     * Summary counts, with or without the word "packets" before "received": "5 packets
     * transmitted, 4 received" gives sent 5 and received 4.
     */
    private static final Pattern COUNTS = Pattern.compile("(\\d+) packets transmitted, (\\d+) (?:packets )?received");
    /**
     * The "min/avg/max" summary, where group 2 is the average: "= 10.1/12.3/14.5/1.2 ms" gives
     * 12.3.
     */
    private static final Pattern SUMMARY = Pattern.compile("= ([0-9.]+)/([0-9.]+)/([0-9.]+)");

    /**
     * The Wi-Fi link speed in Mbps, or null when there is no Wi-Fi link.
     */
    public static Integer getLinkSpeed(Context context) {
        try {
            WifiInfo wifiInfo = CommonUtils.getWifiInfo(context);
            // A link speed of 0 or less is treated as no link and gives null.
            if (wifiInfo != null && wifiInfo.getLinkSpeed() > 0) {
                return wifiInfo.getLinkSpeed();
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
        return null;
    }

    /**
     * The BSSID of the connected access point, or a text containing "ERROR" when there is none.
     */
    public static String getWifiBssid(Context context) {
        try {
            String bssid = CommonUtils.getWifiBssid(context);
            return bssid != null ? bssid : "ERROR: no Wi-Fi BSSID";
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            return "ERROR: " + e.getMessage();
        }
    }

    /**
     * Runs the system ping. The result holds each reply's round trip in ms as text in rtts (and as
     * numbers in durations), packets sent and received in sent and received, and the average in
     * ping and pingTime (-1 without replies). Failures are described in error.
     */
    public static TestResult ping(String host, InetAddress address, int count, int timeoutMs, int deadlineMs,
                                  double intervalMs, int ttl, int size, boolean numeric, boolean verbose) {
        TestResult result = new TestResult();
        result.host = host;
        result.ip = address.getHostAddress();
        try {
            // Milliseconds become seconds for the ping flags. Interval 1000 gives "-i 1.0".
            // Timeout and deadline use integer division, so 5000 gives "-W 5" and 10000 gives "-w
            // 10", while values under 1000 become 0. The target is the already resolved IP, so
            // ping does no name lookup of its own.
            String command = "ping -c " + count + " -i " + (intervalMs / 1000.0) + " -s " + size + " -t " + ttl
                    + " -W " + (timeoutMs / 1000) + " -w " + (deadlineMs / 1000)
                    + (numeric ? " -n" : "") + (verbose ? " -v" : "") + " " + result.ip;
            SdkLogger.logMessage("ProbeCommands::ping: " + command);
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                Matcher m = TIME.matcher(line);
                // Each output line is tried against the three patterns in order and feeds at most
                // one of them.
                if (m.find()) {
                    result.rtts.add(m.group(1));
                    result.durations.add(Double.parseDouble(m.group(1)));
                } else if ((m = COUNTS.matcher(line)).find()) {
                    result.sent = Integer.parseInt(m.group(1));
                    result.received = Integer.parseInt(m.group(2));
                } else if (line.contains("min/avg/max") && (m = SUMMARY.matcher(line)).find()) {
                    result.ping = Double.parseDouble(m.group(2));
                    result.pingTime = result.ping;
                }
            }
            in.close();
            process.waitFor();
            // Without a single per-reply line the ping counts as failed, even if a summary line
            // had set an average.
            if (result.rtts.isEmpty()) {
                result.ping = -1;
                result.error = "No reply from " + result.ip;
            }
        } catch (Exception e) {
            // A failure to start or read the process, or to parse a number, sets ping to -1 and
            // keeps the exception message; round trips parsed before the failure stay.
            SdkLogger.logThrowable(e);
            result.ping = -1;
            result.error = String.valueOf(e.getMessage());
        }
        return result;
    }

    /**
     * GETs the URL and returns at most maxBytes of its body as text, or "" on failure.
     */
    public static String fetchHttpResponse(String url, long maxBytes) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Each read asks for no more than the bytes still allowed, so the body never exceeds
            // maxBytes: with maxBytes 10000 the reads ask for 4096, 4096 and then 1808. A maxBytes
            // of 0 or less reads nothing and returns "".
            while (out.size() < maxBytes
                    && (read = in.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - out.size()))) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the server declared.
            return out.toString("UTF-8");
        } catch (Exception e) {
            SdkLogger.logThrowableWithMessage(e, "ProbeCommands::fetchHttpResponse");
            return "";
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
