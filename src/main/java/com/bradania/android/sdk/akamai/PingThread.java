/*
 * Runs the system ping command against the Wi-Fi DHCP gateway on its own thread and records each
 * line ping prints, together with the time it was read. The constructor reads the gateway and the
 * count, timeout, deadline and interval from a Bundle, and run pings only when routerPing is true.
 * runPing converts the millisecond settings to the seconds ping expects and starts the process. It
 * then reads stdout on this thread and stderr on a helper thread into one TreeMap keyed by a
 * shared counter. Reading stops at the end of output, at the deadline, or after stopPing, and
 * getResults exposes the map.
 */
package com.bradania.android.sdk.akamai;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import com.bradania.android.sdk.util.SdkLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PingThread extends Thread {

    private final boolean verbose;
    private final int ttl;
    private final int packetSize;
    private int pingCount;
    private int timeoutMs;
    private int deadlineMs;
    private double intervalSec;
    /**
     * Set false by stopPing from another thread; volatile so both reader loops see the change when
     * they check it after their next line.
     */
    private volatile boolean running;

    private String gatewayAddress;
    /**
     * One counter for both streams, so each stored line gets a distinct, increasing key; atomic
     * because two threads increment it.
     */
    private AtomicInteger replyCount;
    /**
     * Null until runPing starts, so getResults returns null when routerPing is false or before the
     * run begins.
     */
    private TreeMap<Integer, String> results;
    private Thread errorThread;
    private Process process;
    private boolean routerPing;

    public PingThread(Context context, Bundle params) {
        this.verbose = false;
        this.ttl = 128;
        this.packetSize = 32;
        this.running = true;
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The DHCP gateway is held as an int, and formatIpAddress turns it into dotted form for
        // the command line.
        this.gatewayAddress = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
        this.pingCount = params.getInt("pingCount", 370);
        this.timeoutMs = params.getInt("pingTimeout", 5000);
        this.deadlineMs = params.getInt("pingDeadline", 370000);
        // pingSleep is milliseconds read as an int and stored as a double; runPing divides it to
        // seconds, so the default 1000 becomes 1.0.
        this.intervalSec = params.getInt("pingSleep", 1000);
        this.routerPing = params.getBoolean("routerPing", true);
        this.replyCount = new AtomicInteger(0);
    }

    @Override
    public void run() {
        if (routerPing) {
            runPing();
        } else {
            SdkLogger.logMessage("PING test not allow!");
        }
    }

    private void runPing() {

        // ping takes these values in seconds
        timeoutMs = timeoutMs / 1000;
        // Integer division truncates: 5000 ms gives 5 s, 130000 ms gives 130 s, and 1500 ms would
        // give 1 s.
        deadlineMs = deadlineMs / 1000;

        intervalSec = intervalSec / 1000.0;

        // Raises short intervals to 0.2 s: for example, a pingSleep of 100 gives 0.1 and is lifted
        // to 0.2.
        if (intervalSec < 0.2) intervalSec = 0.2;

        results = new TreeMap<>();

        try {
            // With the defaults this builds "ping -c 370 -i 1.0 -n -s 32 -t 128 -w 370 -W 5 -v"
            // followed by the gateway; exec splits the string on spaces.
            String pingCommand = "ping"
                    + " -c " + pingCount
                    + " -i " + intervalSec
                    + " -n"
                    + " -s " + packetSize
                    + " -t " + ttl
                    + " -w " + deadlineMs
                    + " -W " + timeoutMs
                    + " -v "
                    + gatewayAddress;

            SdkLogger.logFormatted("ProbeCommands:GetPing: %s", pingCommand);

            process = Runtime.getRuntime().exec(pingCommand);

            SdkLogger.logMessage("Ping process after exec() | " + process.toString());

            // Rebuilt in milliseconds from the truncated seconds value, so both readers stop near
            // ping's own -w limit.
            final long deadline = System.currentTimeMillis() + deadlineMs * 1000;

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            SdkLogger.logMessage("Ping process after process.getInputStream()");

            // Drains stderr in parallel so its lines are recorded too; reading only one stream
            // could let the other pipe fill and stall the process.
            errorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        String errorLine;

                        do {
                            errorLine = err.readLine();

                            // Same three stop conditions as the stdout loop: end of stream,
                            // deadline passed, or stopPing called.
                            if ((errorLine == null) || (System.currentTimeMillis() >= deadline) || !running) {
                                break;
                            }

                            // Both readers share replyCount, so stdout and stderr lines go into
                            // one map in read order (each put locks it). Each value is "millis|line".
                            synchronized (results) {
                                results.put(replyCount.incrementAndGet(), System.currentTimeMillis() + "|" + errorLine);
                            }
                            SdkLogger.logMessage("ERROR -> ID: " + replyCount.get() + " | " + errorLine);
                            SdkLogger.logMessage("---------------");
                        } while (true);
                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                    }
                }
            });
            errorThread.start();

            String outputLine;

            do {
                outputLine = in.readLine();

                if ((outputLine == null) || (System.currentTimeMillis() >= deadline) || !running) {
                    // When stdout stops, the stderr reader is interrupted as well.
                    errorThread.interrupt();
                    break;
                }

                synchronized (results) {
                    results.put(replyCount.incrementAndGet(), System.currentTimeMillis() + "|" + outputLine);
                }
                SdkLogger.logMessage("RESULT -> ID: " + replyCount.get() + " | " + outputLine);
                SdkLogger.logMessage("---------------");
            } while (true);
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        } finally {
            // Ends the ping process and closes its streams on every path, including an early stop
            // or an exec or read exception; the stderr reader then sees the end of its stream.
            if (process != null) process.destroy();
            if (errorThread != null) errorThread.interrupt();
        }
    }

    /**
     * Only clears the flag; the readers notice it after their next line arrives, and runPing's
     * finally block then destroys the process.
     */
    public void stopPing() {
        running = false;
    }

    /**
     * Returns the live map, which the reader threads may still be filling while each holds the
     * map's lock for its put; keys run 1, 2, 3 and onward in read order across both streams.
     */
    public TreeMap<Integer, String> getResults() {
        return results;
    }
}
