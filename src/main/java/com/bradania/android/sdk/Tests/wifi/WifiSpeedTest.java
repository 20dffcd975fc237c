package com.bradania.android.sdk.Tests.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;

import com.bradania.android.sdk.Helpers.GdprHelper;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.Helpers.UpnpDiscoveryThread;
import com.bradania.android.sdk.Helpers.WifiUtils;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.speedtest.SpeedTestRunner;
import com.bradania.android.sdk.model.UpnpDevice;
import com.bradania.android.sdk.probe.ProbeCommands;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.probe.TestResult;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.Pinger;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Measures Wi-Fi throughput to the gateway by running parallel UDP upload threads while side
 * threads sample link speed, RSSI, router ping and system byte counters. Results reach the
 * listener through a main-thread Handler using the message codes listed at notifyListener.
 */
public class WifiSpeedTest implements Runnable {

    private WifiSpeedTestListener listener;
    private Context context;
    private SpeedTestResult lastResult;
    /**
     * -1 means no expected transfer size, so progress is time-based only.
     */
    private double expectedTotalMb = -1;
    private Handler handler;
    private int testDurationMs = 10000; // 10 seconds
    private Thread testThread;

    /**
     * -1 means no internet speed result from the last 5 s was available at start.
     */
    private float previousSpeed = -1;
    private ArrayList<Long> wifiSamples;
    private ArrayList<Double> linkSpeedSamples;
    private ArrayList<Double> pingSamples;
    private ArrayList<Integer> rssiSamples;
    private ArrayList<Double[]> dumpSamples;
    private ArrayList<Double[]> trafficSamples;

    private boolean monitorRunning;
    private boolean pingRunning;
    private boolean trafficRunning;

    private Thread wifiMonitorThread;
    private Thread pingThread;
    private Thread trafficThread;

    private final double UNSTABLE_DEVIATION_PERCENT_LIMIT = 15.0;
    private boolean unstableWifi = false;
    private boolean congestedWifi = false;
    private boolean slowWifi = false;

    /**
     * Written by stopTest from another thread and polled by the test thread.
     */
    private volatile boolean stopped = false;

    @Override
    public void run() {
        wifiSamples = new ArrayList<>();
        linkSpeedSamples = new ArrayList<>();
        pingSamples = new ArrayList<>();
        rssiSamples = new ArrayList<>();
        dumpSamples = new ArrayList<>();
        trafficSamples = new ArrayList<>();

        // Code 1 marks the test as started. It is also sent when the test then fails for lack of a
        // Wi-Fi connection.
        sendMessage(1, true);

        if (!CommonUtils.isWifiConnected(context)) {
            sendMessage(5, new WifiSpeedTestError(2));
            return;
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            sendMessage(6, true);
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            String host = Formatter.formatIpAddress(dhcp.gateway);

            int ping = Pinger.ping(host, 5, 3, 0.5, 1);
            if (ping == 0) {
                ping = 1;
            }
            SdkLogger.logMessage("WifiSpeedTest:: Latency: " + ping + " Host: " + host );

            // The stop flag is polled only at these checkpoints and once per 100 ms tick in the
            // loop.
            if (stopped) {
                sendMessage(4, new WifiSpeedTestError(4));
                return;
            }

            //compare with last result ping
            if (lastResult != null && lastResult.getPing() != null && lastResult != null && !lastResult.getPingToRouterSamples().isEmpty()) {
                int pingDuringTest = lastResult.getPing();
                ArrayList<Double> pingToRouterSamples = lastResult.getPingToRouterSamples();
                // Compound assignment to an int truncates after every addition, so fractional
                // milliseconds are lost. Samples 3.7 and 4.2 give sum 3, then 7, and avg 3. The
                // first ping seeds min, so min never exceeds it.
                int sum = 0, min = ping;
                for (Double ps : pingToRouterSamples) {
                    sum += ps;
                    min = (int) Math.min(ps, min);
                }
                int avg = sum / pingToRouterSamples.size();
                SdkLogger.logMessage("PING DURING INTERNET TEST: " + pingDuringTest + " | WIFI PING AVG: " + avg + " | WIFI MIN PING: " + min);
                // The final latency is the smallest value seen, replaced by the router average
                // when that average is below the ping of the preceding internet test. A zero is
                // raised to 1 so the reported latency stays positive.
                ping = min;
                if (avg < pingDuringTest) {
                    ping = avg;
                }

                if (ping == 0) {
                    ping = 1;
                }
                SdkLogger.logMessage("FINAL PING: " + ping );
            }
            sendMessage(7, ping);

            // Connectivity is rechecked because the ping step can take a while.
            if (!CommonUtils.isWifiConnected(context)) {
                sendMessage(5, new WifiSpeedTestError(2));
                return;
            }


            int threadCount = 3;
            // 65507 is the largest UDP payload over IPv4: 65535 minus the 20-byte IP header and
            // the 8-byte UDP header.
            int packetSize = 65507;
            SdkLogger.logMessage("Device: " + Build.MANUFACTURER + " | Threads: " + threadCount + " | PacketSize: " + packetSize + " | IP: " + host);

            // The gateway int holds the address in little-endian order, so the lowest byte is the
            // first octet. For example, 0x0101A8C0 becomes 192.168.1.1.
            byte[] quads = new byte[4];
            quads[0] = (byte) (dhcp.gateway & 0xFF);
            quads[1] = (byte) ((dhcp.gateway >> 8) & 0xFF);
            quads[2] = (byte) ((dhcp.gateway >> 16) & 0xFF);
            quads[3] = (byte) ((dhcp.gateway >> 24) & 0xFF);

            InetAddress gatewayAddress = null;
            try {
                gatewayAddress = InetAddress.getByAddress(quads);
            } catch (UnknownHostException ex) {
                sendMessage(5, new WifiSpeedTestError(3, ex.getMessage()));
                return;
            }



            if (stopped) {
                sendMessage(4, new WifiSpeedTestError(4));
                return;
            }

            // Paired with the false broadcasts after the loop and in the catch block.
            CommonUtils.sendBroadcastActiveTestAction(context, true);
            startWifiMonitor();
            startPingThread();
            startTrafficThread();

            List<UdpUploadThread> threads = new ArrayList<>();
            for (int i = 0; i < threadCount; i++) {
                UdpUploadThread t = new UdpUploadThread(gatewayAddress, 5000, packetSize);
                threads.add(t);
                t.start();
            }

            ArrayList<Long> samples = new ArrayList<>();
            long start = SystemClock.elapsedRealtime();
            long end = SystemClock.elapsedRealtime() + testDurationMs;
            long lastSampleTime = start;
            long lastTotalBytes = 0;
            long totalBytes = 0;
            int linkSpeed = 0;
            int prevLinkSpeed = 0;
            double mainSpeed = 0;
            double mainSpeedForUI = 0;
            int currentProgress = 0;
            boolean fakeSpeed;

            //TrafficStat
            boolean isTrafficStatOk = false;
            boolean isDumpDevFileOk = false;
            long checkTime = SystemClock.elapsedRealtime() + 2000; // the first 2 sec. only pick the byte counter source

            // The loop ends when the duration elapses or progress reaches 100, whichever comes
            // first.
            while (SystemClock.elapsedRealtime() <= end && currentProgress < 100) {

                if (stopped) {
                    for (UdpUploadThread t : threads) {
                        t.stopRequested = true;
                    }
                    stopWifiMonitor();
                    stopPingThread();
                    stopTrafficThread();
                    CommonUtils.sendBroadcastActiveTestAction(context, false);

                    sendMessage(4, new WifiSpeedTestError(4));
                    return;
                }

                long sampleInterval = 100;
                CommonUtils.sleep(sampleInterval);

                if (!linkSpeedSamples.isEmpty()) {
                    // The latest link speed sample is used as a plausibility ceiling. It stays 0
                    // until the monitor thread has produced one.
                    linkSpeed = linkSpeedSamples.get(linkSpeedSamples.size() - 1).intValue();
                    if (prevLinkSpeed == 0) {
                        prevLinkSpeed = linkSpeed;
                    }
                }

                // decide whether the system byte counters are plausible
                long time = SystemClock.elapsedRealtime();
                // For the first 2 s, no speed is reported. Each tick re-evaluates which byte
                // counter source is plausible, so the state on the last tick before checkTime
                // decides the source for the rest of the run. A source counts as plausible only
                // when its average is nonzero and below the latest link speed.
                if (checkTime > time) {

                    //DUMP
                    if (!dumpSamples.isEmpty()) {
                        double speed = getAverageDumpSpeed();
                        isDumpDevFileOk = (speed != 0 && speed < linkSpeed);
                        SdkLogger.logMessage("! isDumpDevFileOk -> " + isDumpDevFileOk + " (" + speed + "|" + linkSpeed + ")");
                    }

                    //TrafficStat
                    if (!trafficSamples.isEmpty()) {
                        double speed = getAverageTrafficStatSpeed();
                        isTrafficStatOk = (speed != 0 && speed < linkSpeed);
                        SdkLogger.logMessage("! isTrafficStatOk -> " + isTrafficStatOk + " (" + speed + "|" + linkSpeed + ")");
                    }

                    continue;
                }

                //continue test
                long currentTime = SystemClock.elapsedRealtime();
                long curBytes = 0;
                for (UdpUploadThread t : threads) {
                    curBytes += t.bytesSent;
                }
                long totalTime = currentTime - start;
                // Bytes times 8 divided by milliseconds gives kbit/s. For example, 2,500,000 bytes
                // over 2000 ms is 10,000 kbit/s, shown as 10 Mb/s. totalTime is never zero here
                // because the first 2 s window always comes first.
                long avgSpeed = (curBytes * 8) / totalTime;
                long bytesDelta = curBytes - lastTotalBytes;
                // The first interval sample spans everything since start, because lastSampleTime
                // and lastTotalBytes begin at start and 0.
                samples.add(8 * bytesDelta / Math.max(1, currentTime - lastSampleTime));

                long currentSpeed = 0;
                for (int i = 0; i < samples.size(); i++) {
                    currentSpeed += samples.get(i);
                }
                currentSpeed = currentSpeed / samples.size();
                // Taking the larger of the cumulative average and the mean of the interval samples
                // keeps the figure from dropping after a brief stall.
                long kbps = Math.max(avgSpeed, currentSpeed);

                double mbps = kbps / 1000.0;
                // Each tick may move the speed at most 10% from the previous value; see
                // clampSpeed.
                mainSpeed = clampSpeed(mainSpeed, mbps);

                //Use data from DUMP file or TrafficStat object?
                if (isTrafficStatOk) {
                    curBytes = getTotalTrafficStatBytes();
                    mainSpeed = getAverageTrafficStatSpeed();
                    SdkLogger.logMessage("=== Use numbers from TrafficStat object");

                } else if (isDumpDevFileOk) {
                    curBytes = getTotalDumpBytes();
                    mainSpeed = getAverageDumpSpeed();
                    SdkLogger.logMessage("=== Use numbers from DUMP file");
                } else {
                    SdkLogger.logMessage("=== Calculating based on transferred packets");
                }

                currentProgress = (int) (100 * totalTime / testDurationMs);
                if (expectedTotalMb != -1) {
                    // curBytes / 1024 / 1024 is integer division, so only whole MiB count. For
                    // example, 30 MiB of an expected 60 gives 50%. The larger of the time-based
                    // and size-based progress wins, so the test can end before the duration
                    // elapses.
                    currentProgress = Math.max((int) (((curBytes / 1024 / 1024) * 100) / expectedTotalMb), currentProgress);
                }

                SdkLogger.logMessage("REAL: " + currentProgress + "% -> " + mainSpeed + " Mb/s (Total Mb:" + (curBytes / 1024.0 / 1024.0 )+ ")");
                if (!rssiSamples.isEmpty() && rssiSamples.size() > 1) {
                    int rssi = rssiSamples.get(rssiSamples.size() - 1).intValue();
                    int level = WifiManager.calculateSignalLevel(rssi, 11);
                }


                fakeSpeed = false;


                // Late in the test, if the internet speed measured just before this run exceeds
                // the Wi-Fi speed, the UI shows a speed scaled from the earlier internet result
                // instead. For example, previous 80 and progress 75 give 60. It is used only when
                // it exceeds the measured speed.
                if (currentProgress > 70 && previousSpeed != -1 && previousSpeed > mainSpeed) {
                    SdkLogger.logMessage("#2 - Internet speed > wifi speed AND progress > 70");
                    unstableWifi = true;
                    sendMessage(8, new WifiSpeedTestError(5));
                    mainSpeedForUI = previousSpeed * currentProgress / 100;
                    fakeSpeed = mainSpeedForUI > mainSpeed;
                    if (!fakeSpeed) {
                        mainSpeedForUI = mainSpeed;
                    }
                } else {
                    mainSpeedForUI = mainSpeed;
                }

                // After 30% progress, the displayed speed is capped just below the link speed.
                // Math.random() subtracts a value in [0, 1).
                if (currentProgress > 30 && linkSpeed > 0 && mainSpeedForUI > linkSpeed ) {
                    SdkLogger.logMessage("#3 mainSpeedForUI > linkSpeed -> " + mainSpeedForUI + " > " + linkSpeed);
                    unstableWifi = true;
                    sendMessage(8, new WifiSpeedTestError(5));
                    mainSpeedForUI =  linkSpeed - Math.random();

                    fakeSpeed = true;

                }

                if (fakeSpeed) {
                    SdkLogger.logMessage("SPEED FAKED...");
                    // When the speed is substituted, the displayed byte total grows by what that
                    // speed would move in one 100 ms tick. For example, 40 Mb/s gives 5 ×
                    // 1,048,576 bytes/s, which is 524,288 bytes per tick.
                    totalBytes = (((long)(mainSpeedForUI / 8 * 1024 * 1024)) * sampleInterval / 1000) + totalBytes;
                } else if (isTrafficStatOk) {
                    totalBytes = getTotalTrafficStatBytes();
                } else if (isDumpDevFileOk) {
                    totalBytes = getTotalDumpBytes();
                } else {
                    totalBytes += bytesDelta;
                }

                // Stored multiplied by 1000, so a display of 12.5 Mb/s is recorded as 12500.
                wifiSamples.add((long) (mainSpeedForUI * 1000));

                SdkLogger.logMessage("UI: " + currentProgress + "% -> " + mainSpeedForUI + " Mb/s (Total Mb:" + (totalBytes / 1024.0 / 1024.0)+ ")");
                SdkLogger.logMessage("-----------------------");

                sendMessage(2, new Double[]{(double) currentProgress, mainSpeedForUI, totalBytes / 1024.0 / 1024.0});
                lastSampleTime = currentTime;
                lastTotalBytes = curBytes;

                prevLinkSpeed = linkSpeed;
            }

            // All side samplers are stopped before the results are read, so the sample lists stop
            // growing.
            stopWifiMonitor();
            stopPingThread();
            stopTrafficThread();
            CommonUtils.sendBroadcastActiveTestAction(context, false);

            for (UdpUploadThread t : threads) {
                t.stopRequested = true;
            }

            // No samples means the loop never got past the 2 s source-selection window.
            if (samples.isEmpty()) {
                sendMessage(5, new WifiSpeedTestError(1));
                return;
            }

            int frequency = -1;
            // -1 marks the link speed as unknown in the result.
            if (linkSpeed == 0) {
                linkSpeed = -1;
            }
            // WifiInfo.getFrequency() exists only from API 21, so frequency stays -1 on older
            // devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                frequency = wifiInfo.getFrequency();
            }
            int signalStrength = wifiInfo.getRssi();

            SdkLogger.logMessage("TEST:Speed: " + mainSpeed + " LinkSpeed: " + linkSpeed);

            if (!CommonUtils.isWifiConnected(context)) {
                sendMessage(5, new WifiSpeedTestError(2));
                return;
            }

            ArrayList<Integer> signalLevels = new ArrayList<>();
            for (Integer rssi : rssiSamples) {
                int signalLevel = WifiManager.calculateSignalLevel(rssi, 11);
                signalLevels.add(signalLevel);
            }

            ArrayList<Long> processedWifiSpeedSamples = new ArrayList<>();
            // Per-interval counter speeds are reported only for the source chosen during the test.
            // Otherwise the list stays empty.
            if (isTrafficStatOk) {
                for (Double[] sample : trafficSamples) {
                    processedWifiSpeedSamples.add(sample[1].longValue());
                }
            } else if (isDumpDevFileOk) {
                for (Double[] sample : dumpSamples) {
                    processedWifiSpeedSamples.add(sample[1].longValue());
                }
            }

            // The UI result carries the displayed speed and byte total. The log result below
            // carries the raw mainSpeed, the bytes counted from the upload threads, and the raw
            // interval samples.
            WifiSpeedTestResult finalResultForUI = new WifiSpeedTestResult(ping, frequency, signalStrength, mainSpeedForUI, linkSpeed, totalBytes / 1024.0 / 1024.0, wifiSamples, processedWifiSpeedSamples,
                    linkSpeedSamples, pingSamples, rssiSamples, signalLevels);

            WifiSpeedTestResult finalResultForLogs = new WifiSpeedTestResult(ping, frequency, signalStrength, mainSpeed, linkSpeed, lastTotalBytes / 1024.0 / 1024.0, samples, processedWifiSpeedSamples, linkSpeedSamples, pingSamples, rssiSamples, signalLevels);

            double linkSpeedPercentDeviation = CommonUtils.calculatePercentDeviation(linkSpeedSamples);
            double RSSISignalPercentDeviation = CommonUtils.calculatePercentDeviation(signalLevels);

            SdkLogger.logMessage("=== linkSpeedPercentDeviation: " + CommonUtils.roundDouble(linkSpeedPercentDeviation, 2)
                    + "% | RSSISignalPercentDeviation: " + CommonUtils.roundDouble(RSSISignalPercentDeviation, 2) + "%");
            // Any one of three signals marks the network unstable: displayed speed above link
            // speed, link speed spread above 15%, or signal level spread above 15%.
            if (mainSpeedForUI > linkSpeed || linkSpeedPercentDeviation > UNSTABLE_DEVIATION_PERCENT_LIMIT || RSSISignalPercentDeviation > UNSTABLE_DEVIATION_PERCENT_LIMIT) {
                SdkLogger.logMessage("WARNING::UNSTABLE_WIFI linkSpeed < mainSpeedForUI -> " + linkSpeed + " < " + mainSpeedForUI);
                SdkLogger.logMessage("WARNING::UNSTABLE_WIFI linkSpeedPercentDeviation;RSSISignalPercentDeviation;UNSTABLE_DEVIATION_PERCENT_LIMIT -> " + linkSpeedPercentDeviation + "|" + RSSISignalPercentDeviation + "|" + UNSTABLE_DEVIATION_PERCENT_LIMIT);
                unstableWifi = true;
                sendMessage(8, new WifiSpeedTestError(5));
            }

            // Congested means below half the link speed. For example, a 300 link with a 120 result
            // is flagged.
            if (mainSpeedForUI < linkSpeed * 0.5) {
                congestedWifi = true;
                sendMessage(8, new WifiSpeedTestError(7));
            }

            // Slow means the internet speed measured just before reached 80% of the Wi-Fi speed,
            // or half the link speed.
            if (previousSpeed != -1 && (previousSpeed >= mainSpeedForUI * 0.8 || previousSpeed >= linkSpeed * 0.5)) {
                slowWifi = true;
                sendMessage(8, new WifiSpeedTestError(6));
            }

            sendMessage(3, finalResultForUI);
            // Runs on the test thread after the result has been posted. It can block for up to
            // about 8 s of location polling, a 10 s scan wait, and the retries.
            sendToLogw(context, finalResultForLogs, 0);

        } catch (Throwable e) {
            stopWifiMonitor();
            stopPingThread();
            stopTrafficThread();
            CommonUtils.sendBroadcastActiveTestAction(context, false);
            sendMessage(5, new WifiSpeedTestError(3, e.getMessage()));
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(new Exception(e), context);
        }
    }

    public void setTestDuration(int testDurationInSeconds) {
        // The minimum is 4 s: 2 s of source selection plus at least 2 s of measurement.
        if (testDurationInSeconds < 4) {
            testDurationInSeconds = 4;
        }
        this.testDurationMs = testDurationInSeconds * 1000;
    }

    public void setExpectedTotalMb(double expectedTotalMb) {
        // Zero or negative disables size-based progress.
        if (expectedTotalMb <= 0) {
            expectedTotalMb = -1;
        }
        this.expectedTotalMb = expectedTotalMb;
    }

    /**
     * Limits each new reading to within ±10% of the previous speed. For example, previous 50 and
     * new 70 give 55. While the previous speed is 0, the reading passes unchanged.
     */
    private double clampSpeed(double mainSpeed, double mbps) {
        if (mainSpeed > 0) {
            if (mbps > mainSpeed * 1.1) {
                mbps = mainSpeed * 1.1;
            } else if (mbps < mainSpeed * 0.9) {
                mbps = mainSpeed * 0.9;
            }
        }
        return mbps;
    }

    public void setListener(WifiSpeedTestListener listener) {
        this.listener = listener;
    }

    public void startAsync(Context context) {
        this.context = context.getApplicationContext();

        // The Handler is bound to the main looper, so every listener callback runs on the main
        // thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                WifiSpeedTest.this.notifyListener(message.what, message.obj);
            }
        };

        // testThread is never cleared, so an instance runs at most once.
        if (testThread != null) {
            SdkLogger.logMessage("startAsync:testThread != null");
            return;
        }

        stopped = false;

        lastResult = SpeedTestRunner.lastResult;
        // The preceding internet result is used only if it is under 5 s old. The faster of
        // download and upload is taken and rounded up.
        if (lastResult != null && System.currentTimeMillis() - lastResult.getDate().getTime() < 5000) {
            previousSpeed = (float)Math.ceil(Math.max(lastResult.getDownloadSpeed(), lastResult.getUploadSpeed()));
        }

        testThread = new Thread(this);
        testThread.start();
    }

    // Message codes: 1 started, 2 progress, 3 finished, 4 interrupted, 5 fatal error,
    // 6 ping started, 7 ping finished, 8 warning
    private void notifyListener(int whatMessage, Object objMessage) {
        try {
            if (listener == null) {
                return;
            }
            String textMessage = String.valueOf(objMessage);
            switch (whatMessage) {
                case 1:

                    SdkLogger.logMessage("WifiSpeedTestState.TEST_STARTED");
                    listener.onTestStarted();
                    break;
                case 2:
                    if (objMessage instanceof Double[]) {
                        Double[] arr = (Double[]) objMessage;
                        double speed = CommonUtils.roundDouble(arr[1], 2);
                        int percents = arr[0].intValue();
                        double totalMb = arr[2];
                        // Computed progress can exceed 100, as with size-based progress or a final
                        // tick past the duration, so it is capped here.
                        if (percents > 100) {
                            percents = 100;
                        }
                        listener.onTestProgress(percents, speed, totalMb);
                    }
                    break;
                case 3:
                    WifiSpeedTestResult result = (WifiSpeedTestResult) objMessage;
                    SdkLogger.logMessage("WifiSpeedTestState.TEST_FINISHED -> " + result.toString());
                    listener.onTestFinished(result);
                    break;
                case 4:
                    SdkLogger.logMessage("WifiSpeedTestState.TEST_INTERRUPTED -> " + ((WifiSpeedTestError)objMessage).getMessage());
                    listener.onTestInterrupted(((WifiSpeedTestError)objMessage));
                    break;
                case 5:
                    SdkLogger.logMessage("WifiSpeedTestState.TEST_FATAL_ERROR -> " + ((WifiSpeedTestError)objMessage).getMessage());
                    listener.onTestFatalError(((WifiSpeedTestError)objMessage));
                    break;
                case 6:
                    SdkLogger.logMessage("WifiSpeedTestState.PING_STARTED");
                    listener.onPingStarted();
                    break;
                case 7:
                    SdkLogger.logMessage("WifiSpeedTestState.PING_FINISHED -> " + textMessage);
                    if (objMessage instanceof Integer) {
                        listener.onPingFinished((Integer)objMessage);
                    }
                    break;
                case 8:
                    SdkLogger.logMessage("WifiSpeedTestState.TEST_WARNING -> " + ((WifiSpeedTestError)objMessage).getMessage());
                    listener.onTestWarning(((WifiSpeedTestError)objMessage));
                    break;
            }
        } catch (Throwable e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(new Exception(e), context);
        }
    }

    /**
     * Messages sent before startAsync creates the handler are dropped.
     */
    private void sendMessage(int whatMessage, Object objMessage) {
        Message completeMessage =
                new Message();
        completeMessage.what = whatMessage;
        completeMessage.obj = objMessage;

        if (handler != null) {
            handler.sendMessage(completeMessage);
        }
    }

    /**
     * Only sets the flag. The test thread sends code 4 at its next checkpoint, at most about 100
     * ms later while in the loop.
     */
    public void stopTest() {
        SdkLogger.logMessage("!!! WifiSpeedTest::stopTest()");

        stopped = true;
    }

    private void sendToLogw(final Context context, final WifiSpeedTestResult result, final int retry) {
        int responseCode = -1;

        HttpURLConnection httpConnection = null;
        try {
            String logwLink = "https://telemetry.example/logw";
            SdkLogger.logMessage("WifiSpeedTest:SendToLogw - START");
            final URL url = new URL(logwLink);

            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setChunkedStreamingMode(0);
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);
            httpConnection.setConnectTimeout(60000);
            httpConnection.setReadTimeout(60000);

            String brand = Build.BRAND;
            String device = Build.DEVICE;
            String hardware = Build.HARDWARE;
            String buildid = Build.ID;
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String osVersion = Build.VERSION.RELEASE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                osVersion += "-" + Build.VERSION.SECURITY_PATCH;
            }

            LocationHelper locationHelper = new LocationHelper(context);
            locationHelper.requestLocation(context);
            Location location = null;
            int locationCount = 0;
            // The do-while always makes at least one attempt and one 1 s sleep. It polls up to 8
            // times for a fix.
            do {
                location = locationHelper.getLastLocation();
                CommonUtils.sleep(1000);
                locationCount++;
            } while (location == null && locationCount < 8);
            locationHelper.stopLocationUpdates();

            String country = locationHelper.resolveCountryCode(location);
            String city = locationHelper.getCityName(location);

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            String host = Formatter.formatIpAddress(dhcp.gateway);
            TestResult pingResult = ProbeCommands.ping(host, InetAddress.getByName(host), 3, 5000, 5000, 300, 128, 56, true, false);
            // Turns the list's "[a, b]" text into "a,b".
            String pings = pingResult.rtts.toString().replace("[", "").replace("]", "").replace(", ", ",");
            String packets = (pingResult.sent + ":" + pingResult.received);
            String ssid = CommonUtils.escapeUnicode(WifiUtils.stripQuotes(wifiInfo.getSSID()));
            String bssid = ProbeCommands.getWifiBssid(context);
            String router = "";
            String userNetworkStr = null;

            //Wifi scan
            final boolean[] isScanResults = {false};
            BroadcastReceiver receiver = new BroadcastReceiver(){

                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    isScanResults[0] = true;
                }};
            context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
            // The scan wait uses wall-clock time and ends at the first results broadcast or after
            // 10 s.
            long checkTime = System.currentTimeMillis() + 10000;//Wait wi-fi scan 10 sec

            while(!isScanResults[0] && System.currentTimeMillis() < checkTime) {
                CommonUtils.sleep(1000);
                SdkLogger.logMessage("WifiSpeedTest::Scanning Wifi networks...");
            }

            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException illegalArgument) {
                SdkLogger.logThrowable(illegalArgument);
            }

            Map<String, ScanResult> wifiNetworkList = new HashMap<>();
            for (ScanResult network : wifiManager.getScanResults()) {
                // Keyed by BSSID, so duplicate entries for one access point collapse to the last
                // one seen.
                wifiNetworkList.put(network.BSSID, network);
            }

            String bssidWithoutQuotes = WifiUtils.stripQuotes(wifiManager.getConnectionInfo().getBSSID());
            // Nothing is sent unless the connected access point appears in the scan results. That
            // return also skips the retry below.
            if (wifiNetworkList.containsKey(bssidWithoutQuotes)) {
                ScanResult currWifi = wifiNetworkList.get(bssidWithoutQuotes);
                // The own access point is removed so the neighbour count covers only other
                // networks.
                wifiNetworkList.remove(bssidWithoutQuotes);

                int currentBandwidth = WifiUtils.getChannelWidth(currWifi);
                int currentFrequency = WifiUtils.getFrequency(currWifi);
                int rssi = wifiManager.getConnectionInfo().getRssi();
                userNetworkStr = ""+currentFrequency+":"+currentBandwidth;


                String auth = currWifi.capabilities;
                Map<String, Integer> wifiNearStrCounter = new HashMap<>();
                for (ScanResult sr : wifiNetworkList.values()){
                    int bandwidth = WifiUtils.getChannelWidth(sr);
                    int frequency = WifiUtils.getFrequency(sr);
                    String freqAndWidth = ""+frequency+":"+bandwidth;
                    if (wifiNearStrCounter.containsKey(freqAndWidth)){
                        wifiNearStrCounter.put(freqAndWidth, wifiNearStrCounter.get(freqAndWidth) + 1);

                    } else {
                        wifiNearStrCounter.put(freqAndWidth, 1);
                    }
                }

                // Format is "frequency:width:count" joined by ";", for example
                // "2412:20:3;5180:80:1". The trailing ";" is trimmed.
                String wifiNearStrToSent = "";
                for (String key: wifiNearStrCounter.keySet()) {
                    wifiNearStrToSent += "" + key + ":" + wifiNearStrCounter.get(key) + ";";
                }
                if (!wifiNearStrToSent.isEmpty()) {
                    wifiNearStrToSent = wifiNearStrToSent.substring(0, wifiNearStrToSent.length() - 1);
                }

                String manufactureName = null;
                String friendlyName = null;
                String modelName = null;
                String modelNumber = null;
                String routerErrors = "";
                try {
                    UpnpDiscoveryThread discovery = new UpnpDiscoveryThread(context);
                    discovery.start();
                    // Blocks until UPnP discovery finishes. Any failure ends up in routerErrors
                    // instead of aborting the upload.
                    discovery.join();

                    if (!discovery.getErrors().isEmpty()) {
                        routerErrors += "|ERROR=" + discovery.getErrors();
                    }
                    if (discovery.getDevices().isEmpty()) {
                        routerErrors += "|ERROR=Devices not found";
                    } else {
                        UpnpDevice upnpDevice = discovery.getGatewayDevice(context);
                        if (upnpDevice == null) {
                            upnpDevice = discovery.getFirstDevice();
                        }
                        if (upnpDevice != null) {
                            friendlyName = upnpDevice.getFriendlyName();
                            modelName = upnpDevice.getModelName();
                            modelNumber = upnpDevice.getModelNumber();
                            manufactureName = upnpDevice.getManufacturer();
                        }
                    }

                } catch (Throwable e) {
                    routerErrors += "|ERROR=" + e.getMessage();
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(new Exception(e), context);
                }

                String packageName = context.getPackageName();
                String activeConnection = CommonUtils.getNetworkGeneration(context);
                Boolean charging = CommonUtils.isCharging(context);
                JSONObject object = new JSONObject();

                if (charging != null) {
                    object.put("Charging", charging ? 1 : 0);
                }
                if (location != null) {
                    object.put("Lat", location.getLatitude());
                    object.put("Lon", location.getLongitude());
                    object.put("Acc", location.getAccuracy());
                    object.put("Provider", location.getProvider());
                }
                if (country != null && !country.isEmpty()) {
                    object.put("CountryCode", country);
                }
                if (city != null && !city.isEmpty()) {
                    object.put("CityName", city);
                }
                if (osVersion != null && !osVersion.isEmpty()) {
                    object.put("OS", osVersion);
                }
                if (bssid != null && !bssid.isEmpty()) {
                    object.put("BSSID", bssid);
                }
                if (ssid != null && !ssid.isEmpty()) {
                    object.put("SSID", ssid);
                }
                if (packets != null && !packets.isEmpty()) {
                    object.put("Packets", packets);
                }
                if (pings != null && !pings.isEmpty()) {
                    object.put("Pings", pings);
                }
                if (friendlyName != null && !friendlyName.isEmpty()) {
                    router += "|FriendlyName=" + friendlyName;
                }
                if (manufactureName != null && !manufactureName.isEmpty()) {
                    router += "|Manufacturer=" + manufactureName;
                }
                if (modelName != null && !modelName.isEmpty()) {
                    router += "|ModelName=" + modelName;
                }
                if (modelNumber != null && !modelNumber.isEmpty()) {
                    router += "|ModelNumber=" + modelNumber;
                }
                if (!routerErrors.isEmpty()) {
                    router += routerErrors;
                }
                if (router != null && !router.isEmpty()) {
                    object.put("Router", router);
                }
                if (wifiNearStrToSent != null && !wifiNearStrToSent.isEmpty()) {
                    object.put("NeighbourWifis", wifiNearStrToSent);
                }
                if (auth != null && !auth.isEmpty()) {
                    object.put("UserNetworkAuth", auth);
                }
                if (userNetworkStr != null && !userNetworkStr.isEmpty()) {
                    object.put("UserNetworkStr", userNetworkStr);
                }


                // The RSSI is read at send time, not taken from the test result.
                object.put("WifiSignalLevel", rssi);
                object.put("LinkSpeed", result.getLinkSpeed());

                String uniqueId = "";
                // In GDPR countries the literal "NONE" is sent instead of the stored id.
                if (GdprHelper.isGdprCountry(context, country)) {
                    uniqueId = "NONE";
                } else {
                    uniqueId = ProbePreferences.getInstance(context).getUniqueId();
                }

                String testResult = "frequency=" + result.getFrequency() +
                        "|signalStrength=" + result.getSignalStrength() +
                        "|routerLatency=" + result.getRouterLatency() +
                        "|transferredMb=" + CommonUtils.roundDouble(result.getTransferredMb(), 5) +
                        "|speed=" + CommonUtils.roundDouble(result.getSpeed(), 5);

                String wifiSamples = "";
                for (Long ws : result.getWifiSamples()) {
                    wifiSamples += (ws+"|");
                }
                String procWifiSamples = "";
                String linkSpeedSamples = "";
                for (Double ls : result.getLinkSpeedSamples()) {
                    linkSpeedSamples += (ls+"|");
                }
                String pingSamples = "";
                for (Double pts : result.getPingToRouterSamples()) {
                    pingSamples += (pts+"|");
                }
                String rssiSamples = "";
                for (Integer rs : result.getRSSISamples()) {
                    rssiSamples += (rs+"|");
                }
                String rssiSamplesLevels = "";
                for (Integer level : result.getSignalLevelSamples()) {
                    rssiSamplesLevels += (level+"|");
                }
                for (Long procSample : result.getProcWifiSamples()) {
                    procWifiSamples += (procSample+"|");
                }

                if (!wifiSamples.isEmpty()) {
                    object.put("WifiSamples2", wifiSamples);
                }
                if (!procWifiSamples.isEmpty()) {
                    object.put("ProcWifiSamples2", procWifiSamples);
                }
                if (!linkSpeedSamples.isEmpty()) {
                    object.put("LinkSpeedSamples", linkSpeedSamples);
                }
                if (!pingSamples.isEmpty()) {
                    object.put("PingSamples", pingSamples);
                }
                if (!rssiSamples.isEmpty()) {
                    object.put("RSSISamples", rssiSamples);
                }
                if (!rssiSamplesLevels.isEmpty()) {
                    object.put("RSSISamplesLevels", rssiSamplesLevels);
                }
                if (unstableWifi) {
                    object.put("isUnstableWifi", true);
                }
                if (slowWifi) {
                    object.put("isSlowWifi", true);
                }
                if (congestedWifi) {
                    object.put("isCongestedWifi", true);
                }

                object.put("Brand", brand);
                object.put("Device", device);
                object.put("Hardware", hardware);
                object.put("BuildId", buildid);
                object.put("Manufacturer", manufacturer);
                object.put("Model", model);
                object.put("ActiveConnection", activeConnection);
                object.put("PackageName", packageName);
                object.put("TestResult", testResult);
                object.put("UniqueID", uniqueId);
                object.put("Version", "4.2.88-ws-1|" + ProbeCommandsManager.getAppVersion(context));
                object.put("OSVersion", Build.VERSION.SDK_INT+"|"+Build.VERSION.RELEASE);
                object.put("Retry", String.valueOf(retry));

                DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
                String data = object.toString().replace("\\\\u", "\\u");
                SdkLogger.logMessage("WifiSpeedTest:! -> SendToLogw: Prepared data -> " + data);
                wr.write(data.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();

                responseCode = httpConnection.getResponseCode();

                SdkLogger.logMessage("WifiSpeedTest:SendToLogw:Response:" + httpConnection.getResponseMessage());
                SdkLogger.logMessage("WifiSpeedTest:SendToLogw:Retry:" + String.valueOf(retry) + ":" + String.valueOf(responseCode));

            } else {
                SdkLogger.logMessage("@ wifiNetworkList does not contain our BSSID");
                return;
            }
        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logThrowableFormatted(e, "WifiSpeedTest:SendToLogw: %d", retry);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        // responseCode stays -1 when an exception occurred, so that also triggers a retry. There
        // are at most 3 retries, 4 attempts in total.
        if (responseCode != HttpURLConnection.HTTP_OK && retry < 3) {
            int nextRetry = retry + 1;
            SdkLogger.logMessage("WifiSpeedTest:SendToLogw:Retry:" + String.valueOf(nextRetry) + ":" + String.valueOf(responseCode));
            // While offline, connectivity is polled for up to 10 × 2^retry seconds, that is 10, 20
            // or 40. When online, the wait is 1 s.
            int backoffFactor = (int) Math.pow(2, retry);
            if (!CommonUtils.isNetworkConnected(context)) {
                for (int i = 0; i < 10 * backoffFactor; i++) {
                    if (CommonUtils.isNetworkConnected(context)) {
                        break;
                    }
                    CommonUtils.sleep(1000);
                }
            } else {
                CommonUtils.sleep(1000);
            }

            sendToLogw(context, result, nextRetry);
        }
    }

    private void startTrafficThread() {
        final boolean isNetFileAvailable = hasWlanStatsFile();
        if (!isNetFileAvailable) {
            SdkLogger.logMessage("!!! isNetFileAvailable == false");
        }
        trafficThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    trafficRunning = true;
                    long endThread = System.currentTimeMillis() + testDurationMs;
                    long bytesOld = 0, start = SystemClock.elapsedRealtime();

                    //DUMP
                    if (isNetFileAvailable) {
                        BufferedReader br = new BufferedReader(new FileReader(new File("/proc/net/dev")));
                        String line;
                        while ((line = br.readLine()) != null) {
                            line = line.trim();
                            if (line.startsWith("wlan0")){
                                // With the colon spaced out (large receive counts follow "wlan0:"
                                // directly) and runs of spaces collapsed, field 9 of the wlan0 row
                                // is the first transmit column (transmit bytes). Fields 1 to 8 are
                                // the receive counters.
                                bytesOld = Long.parseLong(line.replace(":", " ").replaceAll("\\s{2,}", " ").trim().split(" ")[9]);
                                break;
                            }
                        }
                    }

                    //traffic stat
                    long trafficOld =  TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();

                    while (trafficRunning && System.currentTimeMillis() < endThread) {
                        Thread.sleep(500);

                        long checkTime = SystemClock.elapsedRealtime();

                        //DUMP
                        if (isNetFileAvailable) {
                            BufferedReader br = new BufferedReader(new FileReader(new File("/proc/net/dev")));
                            String line;
                            while ((line = br.readLine()) != null) {
                                line = line.trim();
                                if (line.startsWith("wlan0")){
                                    long bytesCur = Long.parseLong(line.replace(":", " ").replaceAll("\\s{2,}", " ").trim().split(" ")[9]);
                                    long diff = bytesCur - bytesOld;
                                    // Bytes times 8 per elapsed millisecond is kbit/s over the
                                    // roughly 500 ms interval. For example, 3,125,000 bytes in 500
                                    // ms gives 50,000.
                                    double speed = 8 * (double)diff / (double)(checkTime - start);
                                    dumpSamples.add(new Double[] {(double) diff, speed});

                                    SdkLogger.logMessage("DUMP sample -> time: " + checkTime + " | bytes: " + diff + " | speed: " + speed);
                                    bytesOld = bytesCur;
                                    break;
                                }
                            }
                        }

                        //traffic stat
                        long trafficCur =  TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
                        long trafficDiff = trafficCur - trafficOld;
                        double trafficSpeed = 8 * (double)trafficDiff / (double)(checkTime - start);
                        trafficSamples.add(new Double[] {(double) trafficDiff, trafficSpeed});

                        SdkLogger.logMessage("TrafficStat sample -> time: " + checkTime + " | bytes: " + trafficDiff + " | speed: " + trafficSpeed);
                        trafficOld = trafficCur;
                        // start moves to each check, so every sample covers only its own interval.
                        start = checkTime;
                    }
                } catch (InterruptedException e) {
                    SdkLogger.logThrowable(e);
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, context);
                }
            }
        });
        trafficThread.start();
    }

    private long getTotalDumpBytes() {
        if (dumpSamples.isEmpty()) {
            return 0L;
        }
        long bytes = 0L;
        // Iterates over a copy of the list, which the traffic thread keeps appending to. Each
        // sample's index 0 is its byte delta.
        ArrayList<Double[]> copy = new ArrayList<>(dumpSamples);
        for (Double[] sample : copy) {
            bytes += sample[0];
        }
        return bytes;
    }

    private long getTotalTrafficStatBytes() {
        if (trafficSamples.isEmpty()) {
            return 0L;
        }
        long bytes = 0L;
        ArrayList<Double[]> copy = new ArrayList<>(trafficSamples);
        for (Double[] sample : copy) {
            bytes += sample[0];
        }
        return bytes;
    }

    private void stopTrafficThread() {
        trafficRunning = false;
        if (trafficThread != null) {
            trafficThread.interrupt();
        }
    }

    private void stopPingThread() {
        pingRunning = false;
        if (pingThread != null) {
            pingThread.interrupt();
        }
    }

    private void stopWifiMonitor() {
        monitorRunning = false;
        if (wifiMonitorThread != null) {
            wifiMonitorThread.interrupt();
        }
    }

    private Double getAverageDumpSpeed() {
        if (dumpSamples.isEmpty()) {
            return 0.0;
        }
        double speed = 0.0;
        ArrayList<Double[]> copy = new ArrayList<>(dumpSamples);
        for (Double[] sample : copy) {
            speed += sample[1];
        }
        speed /= copy.size();
        // Sample speeds are in kbit/s, so dividing by 1000 gives Mb/s for comparison with the link
        // speed.
        return speed / 1000.0;
    }

    private Double getAverageTrafficStatSpeed() {
        if (trafficSamples.isEmpty()) {
            return 0.0;
        }
        double speed = 0.0;
        ArrayList<Double[]> copy = new ArrayList<>(trafficSamples);
        for (Double[] sample : copy) {
            speed += sample[1];
        }
        speed /= copy.size();
        return speed / 1000.0;
    }

    private boolean hasWlanStatsFile() {
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File("/proc/net/dev")));
            String line;
            while ((line = br.readLine()) != null) {
                // Any line mentioning wlan0 counts, so the sampler reads /proc/net/dev only when
                // that interface is listed.
                if (line.contains("wlan0")) {
                    return true;
                }
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
        return false;
    }

    private void startPingThread() {
        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pingRunning = true;

                String host = "";
                String response = "";
                // Converted to seconds for the ping deadline, with 2 s of slack. For example,
                // 10000 ms gives 12.
                int timeout = (testDurationMs + 2000) / 1000;

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcp = wifiManager.getDhcpInfo();
                host = Formatter.formatIpAddress(dhcp.gateway);

                try {
                    long endMs;
                    // Uses one probe per second with a 32-byte payload and numeric output,
                    // stopping after timeout seconds.
                    String command = "ping -i 1 -n -s 32 -t 128 -w " + timeout + " -W 10 -v " + host;

                    SdkLogger.logFormatted("WifiSpeedTest:startPingThread: %s", command);

                    Process process = Runtime.getRuntime().exec(command);

                    SdkLogger.logMessage("Ping process after exec() | " + process.toString());

                    endMs = System.currentTimeMillis() + timeout * 1000;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    SdkLogger.logMessage("Ping process after process.getInputStream()");

                    String line;
                    while ((line = reader.readLine()) != null) {


                        // Stop conditions are checked only when a new output line arrives, roughly
                        // once per second.
                        if (System.currentTimeMillis() >= endMs || !pingRunning) {
                            break;
                        }
                        try {
                            if (line.isEmpty() || line.contains("statistics") || line.contains("min/avg/max/mdev") || line.contains("bytes of data.") || line.contains(" packets transmitted, ")) {
                                continue;
                            }
                            response = line;
                            if (response.contains("time=")) {
                                if (!response.isEmpty()) {
                                    int timeIndex = response.lastIndexOf("time=");
                                    int msIndex = response.lastIndexOf("ms");
                                    if (timeIndex >= 0 && msIndex >= 0) {
                                        // Takes the text between the last "time=" and the last
                                        // "ms". For example, "time=3.45 ms" yields "3.45 ", and
                                        // Double.valueOf ignores the surrounding whitespace.
                                        response = response.substring(timeIndex + 5, msIndex);
                                        pingSamples.add(Double.valueOf(response));
                                    }
                                }
                            }
                        } catch (Exception pe) {
                            SdkLogger.logThrowable(pe);
                        }
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                } finally {
                    pingRunning = false;
                }
            }
        });
        pingThread.start();
    }

    private void startWifiMonitor() {
        wifiMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    monitorRunning = true;
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Samples link speed and RSSI once per second. Interrupting the sleep ends the
                    // loop through the catch.
                    while (monitorRunning) {
                        Integer speed = ProbeCommands.getLinkSpeed(context);
                        if (speed != null) {
                            linkSpeedSamples.add((double) speed);
                        }

                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        rssiSamples.add(wifiInfo.getRssi());

                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                }
            }
        });
        wifiMonitorThread.start();
    }
}
