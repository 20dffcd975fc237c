/*
 * Runs one network speed test on a background thread. It picks a server when none was given, pings
 * it, then runs timed multi-connection download and upload phases. Throughout both phases, helper
 * threads sample Wi-Fi link speed, signal strength and ping times to the gateway. Router byte
 * counters are read over UPnP before and after each phase to estimate other traffic on the local
 * network. Each stage is posted as an integer code to a main-looper Handler, which notifyListener
 * turns into listener callbacks; the finished result is kept in a static field, reported with code
 * 8, then sent and posted as JSON from a separate thread with retries. startAsync must run first
 * because it creates the handler, and stopTest only sets a flag that the ping, download and upload
 * stages check.
 */
package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;

import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.GdprHelper;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.Helpers.UPnPInternetStats;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.speedtest2.DownloadWorkerThread;
import com.bradania.android.sdk.speedtest2.UploadWorkerThread;
import com.bradania.android.sdk.probe.ProbeCommands;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.Pinger;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Runs one speed test per startAsync call on its own thread: server lookup, ping, download, upload,
 * Wi-Fi checks and cross-traffic estimate. Progress goes to the listener on the main thread as
 * numeric message codes; the result is then sent off on a separate thread.
 */
@SuppressWarnings("unchecked")
public class SpeedTestRunner implements Runnable {

    /**
     * Application context stored by startAsync; every stage, the helper threads and the
     * result-sending thread read it after startAsync has returned.
     */
    private Context context;

    /**
     * Shared by all runner instances. run keeps an instance that is still initializing (only
     * swapping its listener) or one that is done and valid, and replaces it otherwise; each
     * startUpnpStats call swaps the listener again.
     */
    public static UPnPInternetStats upnpManager;

    /**
     * When null, run looks up the closest server before pinging; the two constructors decide
     * whether that lookup happens.
     */
    private Server server;

    private SpeedTestListener listener;

    /**
     * Built on the main looper by each startAsync call; until then it is null and postMessage
     * drops every message.
     */
    private Handler handler;

    // region State

    private int testState;
    /**
     * Percent of the phase timeout that has elapsed, from 0 upward; the last tick of a phase can
     * push it past 100, which notifyListener caps.
     */
    private int testProgress;
    /**
     * Filled by the location callback in run only when a fix with nonzero accuracy arrives;
     * otherwise all three stay 0, and sendToLogs then asks for a new location.
     */
    private double latitude, longitude, accuracy;
    /**
     * During the download loop this holds the clamped value shown in progress messages; when the
     * loop ends it is overwritten with the last unclamped average.
     */
    private double downloadSpeedMbps;
    private double uploadSpeedMbps;
    private double pingMs;
    /**
     * Megabytes here are bytes / 1024 / 1024, rounded to 4 decimals when each phase ends; the
     * cross-traffic estimate subtracts them from the router's byte counts.
     */
    private double downloadTransferredMb, uploadTransferredMb; // MB

    // endregion

    // region Useful times or sizes to be adjusted
    private int downloadTimeoutMs = 8 * 1000, uploadTimeoutMs = 8 * 1000; // milliseconds
    /**
     * testStartTime is taken after the server lookup and testEndTime after the Wi-Fi stability
     * check, so the result length covers ping, both phases and the pauses between them, but not
     * the lookup.
     */
    private long testStartTime, testEndTime;

    /**
     * Connections per phase on faster networks; each phase allocates one more worker as a spare,
     * and on GPRS or EDGE run passes 1 instead.
     */
    private final int initialDownloadThreads = 3;
    private final int initialUploadThreads = 3;
    private final int downloadMaxSamples = 100;
    private final int uploadMaxSamples = 100;

    /**
     * Written by stopTest from the caller's thread and read by the test thread. It is volatile so
     * the change is seen.
     */
    private volatile boolean stopRequested = false;

    /**
     * A percentage. The deviation of link-speed samples or of RSSI level samples above this marks
     * the Wi-Fi as unstable.
     */
    private final double unstableWifiThreshold = 15.0;

    // endregion

    private boolean extraThreadsStarted = false;

    /**
     * The ping thread runs the system ping binary against the gateway for both phases; pingRunning
     * is its loop flag, cleared by stopPingThread or when the thread ends.
     */
    private Thread pingThread;
    private boolean pingRunning;

    /**
     * Samples link speed and RSSI once per second while wifiMonitorRunning is true; both are
     * stopped together with the ping thread.
     */
    private Thread wifiMonitorThread;
    private boolean wifiMonitorRunning;

    /**
     * New lists are created at each run. The monitor thread fills link speed and RSSI, and the
     * ping thread fills router ping; run reads them after the helper threads have been told to
     * stop.
     */
    private ArrayList<Double> linkSpeedSamples;
    private ArrayList<Double> pingToRouterSamples;
    private ArrayList<Integer> rssiSamples;

    /**
     * Raw router byte counters written by the startUpnpStats callbacks. A phase's router traffic
     * is the end slot minus the start slot, and a slot the router never reports keeps its earlier
     * value.
     */
    private long[] upnpByteCounters = new long[4]; // 0 = download start, 1 = download end, 2 = upload start, 3 = upload end
    /**
     * Error texts from UPnP event 300 are appended with no separator and go into the result as one
     * string.
     */
    private String crossTrafficErrors = "";

    /**
     * Set by run just before code 8 is posted; the result-sending thread reads it from here rather
     * than from a local variable.
     */
    public static SpeedTestResult lastResult;

    /**
     * Set during run and read later by sendToLogs, which adds isUnstableWifi and isCrossTraffic to
     * the JSON only when they are true.
     */
    private boolean unstableWifi = false;
    private boolean crossTraffic = false;

    /**
     * With no server, run performs a closest-server lookup first.
     */
    public SpeedTestRunner() {
        server = null;
        testThread = null;
        testState = 0;
    }

    /**
     * A given server skips the lookup; a server whose Id equals CUSTOM_SERVER_ID uses its custom
     * download and upload URLs instead of the built ones.
     */
    public SpeedTestRunner(Server server) {
        this.server = server;
        testThread = null;
        testState = 0;
    }

    /**
     * The handler is rebuilt before the running-test guard, so a second call during a test
     * replaces the handler and then returns; otherwise it resets stop flag, state and all measured
     * values, then starts run on a new thread.
     */
    public void startAsync(Context context) {

        // The application context is kept because threads started here keep using it after the
        // caller's component may be gone.
        this.context = context.getApplicationContext();

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // Arrays.toString is used for the progress arrays because an array's own toString
                // prints only its type and identity.
                if (msg.obj instanceof Double[]) {
                    Double[] data = (Double[]) msg.obj;
                    SdkLogger.logMessage("! Handler event -> " + msg.what + " : " + Arrays.toString(data));
                } else {
                    SdkLogger.logMessage("! Handler event -> " + msg.what + " : " + msg.obj);
                }

                // Every code goes through notifyListener on the main thread, so listener callbacks
                // run there and not on the test thread.
                notifyListener(msg.what, msg.obj);
            }
        };

        // testThread stays non-null from here until run clears it on one of its exit paths, so
        // this blocks overlapping runs.
        if (testThread != null) {
            SdkLogger.logMessage("startAsync:testThread != null");
            return;
        }

        // Cleared so sendToLogs only includes this field if it is filled again during this test.
        ProbeCommands.cachedCloudflareInfo = "";

        // Reset because a stopTest from a previous run would otherwise end this run at its first
        // check.
        stopRequested = false;

        testState = 1;
        // Code 1 maps to onTestStarted; it is posted from the caller's thread and delivered later
        // through the main looper.
        postMessage(1, true);

        testProgress = 0;
        pingMs = 0;
        downloadSpeedMbps = 0;
        uploadSpeedMbps = 0;
        testStartTime = 0;
        testEndTime = 0;
        downloadTransferredMb = 0;
        uploadTransferredMb = 0;

        latitude = 0;
        longitude = 0;
        accuracy = 0;

        // The runner itself is the Runnable, so run executes on this new thread with the fields
        // just reset.
        testThread = new Thread(this);
        testThread.start();
    }

    @Override
    public void run() {

        // Any Throwable escaping the steps below lands in the outer catch, which stops the helper
        // threads and posts code 14.
        try {

            SdkLogger.logMessage("Runnable:begin");

            // During discovery only event 300 (error) matters; its text is appended to
            // crossTrafficErrors.
            UPnPInternetStats.Listener upnpListener = new UPnPInternetStats.Listener() {
                @Override
                public void onResult(int eventId, Object result) {
                    // 300 is the error event
                    if (eventId == 300) {
                        SdkLogger.logMessage("UPnPInternetStats::Error: " + result);
                        crossTrafficErrors += result;
                    }
                }
            };

            // UPnP part
            if (upnpManager != null && !upnpManager.isDone()) {
                SdkLogger.logMessage("BaseProbe:UPnPInternetStats::initUPnP: !isInitFinished()");
                // A manager that is still initializing is kept and only given this run's listener,
                // so its errors are counted for this test.
                upnpManager.setListener(upnpListener);
            } else {
                // A manager that is done and valid is kept as it is; a missing or invalid one is
                // replaced by a new instance that starts discovery.
                if (upnpManager == null || !upnpManager.isValid()) {
                    upnpManager = new UPnPInternetStats(context, upnpListener);
                    upnpManager.start();
                }
            }

            ////////// Location part //////////

            try {
                // The location request is asynchronous. Its callback writes latitude, longitude
                // and accuracy whenever it runs, and the result builder and sendToLogs read
                // whatever those fields hold at that time.
                LocationHelper locationHelper = new LocationHelper(context);
                locationHelper.requestLocation(context, new LocationHelper.OnLocationReadyListener() {
                    @Override
                    public void onLocationReady(Location location) {
                        SdkLogger.logMessage("SpeedTest::onLocationUpdateListener");

                        // A fix with zero accuracy is treated like no fix, which matches the
                        // all-nonzero check sendToLogs uses before trusting a stored location.
                        if (location != null && location.getAccuracy() != 0) {
                            SdkLogger.logMessage("SpeedTest::onLocationUpdateListener:Location -> " + location.toString());

                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            accuracy = location.getAccuracy();
                        }
                    }
                });

            } catch (Exception e) {
                SdkLogger.logThrowable(e);
                SdkLogger.logCrashlytics(e, context);
            }

            ////////// Location part end //////////

            // region Init
            linkSpeedSamples = new ArrayList<>();
            // These lists are recreated before the helper threads start, so samples from an
            // earlier test on this runner do not carry over.
            pingToRouterSamples = new ArrayList<>();
            rssiSamples = new ArrayList<>();
            // endregion

            //region Get the best server
            testState = 13;
            // Code 13 maps to onFindingBestServerStarted and is posted even when a server was
            // given to the constructor.
            postMessage(13, true);

            // server is checked again right after getCloseServers returns. If it is still null,
            // run clears testThread and ends before the active-test broadcast, and the listener
            // gets nothing beyond any code 12 from the callback.
            if (server == null) {
                NetworkHelper.getCloseServers(context, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        server = (Server) data;
                        if (server == null) {
                            // A successful request that yields no server is reported as a fetch
                            // failure (code 12), the same as onError.
                            postMessage(12, "Success request but null server");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        postMessage(12, error);
                    }
                }, false);

                if (server == null) {
                    SdkLogger.logMessage("startAsync:server == null");
                    testThread = null;
                    return;
                }
            }

            // The start time is taken after the lookup, so lookup time is not part of the reported
            // test length.
            testStartTime = System.currentTimeMillis();

            // endregion

            // region Ping

            if (!runPingTest()) {
                // runPingTest returns false only when stopTest was called before pinging. Run then
                // ends without posting a further code and without the active-test broadcast.
                testThread = null;
                return;
            }

            // endregion

            CommonUtils.sendBroadcastActiveTestAction(context, true);

            // region Download test

            // init and collect and measure
            for (int i = 0; i < 25; i++) {
                // Waits up to 25 × 100 ms = 2.5 s for UPnP discovery to finish, so the baseline
                // counter read below can succeed; upnpManager is non-null here because the UPnP
                // block above assigned it if needed.
                if (!upnpManager.isDone()) {
                    CommonUtils.sleep(100);
                    SdkLogger.appendLog("SpeedTest", "Waiting UPNP devices...");
                }
                else {
                    break;
                }
            }
            // Both helper threads run across the download and upload phases; every exit path after
            // this point stops them.
            startWifiMonitor();
            startPingThread();
            // init and collect and measure end

            CommonUtils.sleep(500);
            // Index 0 stores the router's received-bytes counter as the download baseline, taken
            // after a 500 ms pause.
            startUpnpStats(0);

            // dlTime measured from here includes runDownloadTest's connect wait and its closing
            // 500 ms sleep, so the cross-traffic rate below divides by a slightly longer time than
            // the sampling loop ran.
            long dlStart = System.currentTimeMillis();

            ArrayList<Long> downloadSamples = new ArrayList<>();
            // One connection on GPRS or EDGE, otherwise initialDownloadThreads; runDownloadTest
            // adds one spare worker to either count.
            boolean downloadCompleted = runDownloadTest(CommonUtils.isGprsOrEdge(context) ? 1 : initialDownloadThreads, downloadSamples);

            // runDownloadTest has already posted code 9. Here run stops the helpers, frees
            // testThread and broadcasts that no test is active.
            if (!downloadCompleted) {
                stopWifiMonitor();
                stopPingThread();
                testThread = null;
                CommonUtils.sendBroadcastActiveTestAction(context, false);
                return;
            }

            long dlTime = System.currentTimeMillis() - dlStart;

            // endregion

            startUpnpStats(1);

            // region Upload test
            CommonUtils.sleep(500);
            // Index 2 stores the router's sent-bytes counter as the upload baseline; index 1 above
            // closed the download window with the received counter.
            startUpnpStats(2);

            long ulStart = System.currentTimeMillis();

            ArrayList<Long> uploadSamples = new ArrayList<>();
            // Same thread choice as download; a false return means code 9 was already posted by
            // runUploadTest.
            boolean uploadCompleted = runUploadTest(CommonUtils.isGprsOrEdge(context) ? 1 : initialUploadThreads, uploadSamples);

            if (!uploadCompleted) {
                stopWifiMonitor();
                stopPingThread();
                testThread = null;
                CommonUtils.sendBroadcastActiveTestAction(context, false);
                return;
            }

            // Like dlTime, this span includes runUploadTest's connect wait and its closing 500 ms
            // sleep.
            long ulTime = System.currentTimeMillis() - ulStart;

            // endregion

            startUpnpStats(3);

            // The helpers are stopped only after index 3 has requested the final sent-bytes
            // counter.
            stopWifiMonitor();
            stopPingThread();
            CommonUtils.sleep(500);

            // region Check for unstable wi-fi

            ArrayList rssiSamplesLevels = new ArrayList();
            // RSSI in dBm is mapped to a level from 0 to 10 (11 steps) before its deviation is
            // taken; link speed is compared in its raw values.
            for (int value : rssiSamples)
                rssiSamplesLevels.add((double) WifiManager.calculateSignalLevel(value, 11));

            double linkSpeedPercentDeviation = CommonUtils.calculatePercentDeviation(linkSpeedSamples);
            double RSSISignalPercentDeviation = CommonUtils.calculatePercentDeviation(rssiSamplesLevels);

            SdkLogger.logMessage("=== linkSpeedPercentDeviation: " + CommonUtils.roundDouble(linkSpeedPercentDeviation, 2) + "%"
                    + " | RSSISignalPercentDeviation: " + CommonUtils.roundDouble(RSSISignalPercentDeviation, 2) + "%");

            // Either deviation above 15 % sets unstableWifi and posts code 15. The flag is also
            // written into the log JSON by sendToLogs.
            if (linkSpeedPercentDeviation > unstableWifiThreshold || RSSISignalPercentDeviation > unstableWifiThreshold) {
                unstableWifi = true;
                postMessage(15, "Your wi-fi is unstable at the moment");
            }

            // endregion

            testEndTime = System.currentTimeMillis();

            // region Cross traffic speed calc

            Float downloadCrossTrafficMbps = null, uploadCrossTrafficMbps = null;
            // These four stay null if the calculation below throws. The result builder and
            // sendToLogs both accept null and then leave those fields out.
            Float downloadCrossTrafficMb = null, uploadCrossTrafficMb = null;

            try {
                // Router MB and test MB are computed here only for the log line; the same router
                // delta is recomputed below as a float.
                double downloadRouterMb = (upnpByteCounters[1] - upnpByteCounters[0]) / 1024.0 / 1024.0;
                double downloadTestMb = downloadTransferredMb;
                double dlSeconds = dlTime / 1000.0;

                SdkLogger.logMessage("DL -> Router MB: " + downloadRouterMb + " | Test MB: " + downloadTestMb + " | Time: " + dlSeconds);

                double uploadRouterMb = (upnpByteCounters[3] - upnpByteCounters[2]) / 1024.0 / 1024.0;
                double uploadTestMb = uploadTransferredMb;
                double ulSeconds = ulTime / 1000.0;

                SdkLogger.logMessage("UL -> Router MB: " + uploadRouterMb + " | Test MB: " + uploadTestMb + " | Time: " + ulSeconds);

                // Router delta in MB, for example start 10,485,760 bytes and end 31,457,280 bytes
                // give 20,971,520 / 1024 / 1024 = 20 MB.
                downloadCrossTrafficMb = (float)(upnpByteCounters[1] - upnpByteCounters[0]) / 1024 / 1024;
                uploadCrossTrafficMb = (float)(upnpByteCounters[3] - upnpByteCounters[2]) / 1024 / 1024;

                // Other traffic is router MB minus the test's own MB, times 8, divided by seconds;
                // for example (20 − 15) × 8 / 10 s = 4 Mbps.
                downloadCrossTrafficMbps = (float)((downloadCrossTrafficMb - downloadTransferredMb) * 8 / dlSeconds);
                uploadCrossTrafficMbps = (float)((uploadCrossTrafficMb - uploadTransferredMb) * 8 / ulSeconds);

                // Speeds are rounded to 2 decimals and volumes to 4 before they go into the
                // result.
                downloadCrossTrafficMbps = CommonUtils.roundFloat(downloadCrossTrafficMbps, 2);
                uploadCrossTrafficMbps = CommonUtils.roundFloat(uploadCrossTrafficMbps, 2);

                downloadCrossTrafficMb = CommonUtils.roundFloat(downloadCrossTrafficMb, 4);
                uploadCrossTrafficMb = CommonUtils.roundFloat(uploadCrossTrafficMb, 4);

            } catch (Exception e) {
                SdkLogger.logThrowable(e);
            }

            // A negative value means the router counted less than the test itself moved, so no
            // cross-traffic estimate is reported for that direction.
            if (downloadCrossTrafficMbps != null && downloadCrossTrafficMbps < 0) {
                SdkLogger.logMessage("# downloadCrossTrafficMbps -> downloadCrossTrafficMbps < 0");
                downloadCrossTrafficMbps = null;
            }
            if (uploadCrossTrafficMbps != null && uploadCrossTrafficMbps < 0) {
                SdkLogger.logMessage("# uploadCrossTrafficMbps -> uploadCrossTrafficMbps < 0");
                uploadCrossTrafficMbps = null;
            }

            // Traffic above 10 % of the measured speed counts as heavy. With a 50 Mbps download
            // the threshold is 5 Mbps, so 4 Mbps posts no warning and 6 Mbps posts code 15.
            if (downloadCrossTrafficMbps != null && downloadCrossTrafficMbps > downloadSpeedMbps * 0.1) {
                crossTraffic = true;
                postMessage(15, "Heavy use on your local network (download)");
            }
            if (uploadCrossTrafficMbps != null && uploadCrossTrafficMbps > uploadSpeedMbps * 0.1) {
                crossTraffic = true;
                postMessage(15, "Heavy use on your local network (upload)");
            }

            SdkLogger.logMessage("downloadCrossTrafficMbps -> " + downloadCrossTrafficMbps);
            SdkLogger.logMessage("uploadCrossTrafficMbps -> " + uploadCrossTrafficMbps);
            SdkLogger.logMessage("UPnP stats errors -> " + crossTrafficErrors);

            // region Create test result builder
            SpeedTestResult result = new SpeedTestResult.Builder(context)
                    .date(new Date())
                    .targetServer(server)
                    .ping((int) pingMs)
                    .downloadSpeed((float)downloadSpeedMbps)
                    .uploadSpeed((float)uploadSpeedMbps)
                    .length(testEndTime - testStartTime)
                    .latitude(latitude)
                    .longitude(longitude)
                    .accuracy(accuracy)
                    .downloadTransferredMb(downloadTransferredMb)
                    .uploadTransferredMb(uploadTransferredMb)
                    .downloadSamples(downloadSamples)
                    .uploadSamples(uploadSamples)
                    .pingToRouterSamples(pingToRouterSamples)
                    .linkSpeedSamples(linkSpeedSamples)
                    .RSSISamples(rssiSamples)
                    .downloadCrossTrafficSpeed(downloadCrossTrafficMbps)
                    .uploadCrossTrafficSpeed(uploadCrossTrafficMbps)
                    .downloadCrossTrafficTransferredMb(downloadCrossTrafficMb)
                    .uploadCrossTrafficTransferredMb(uploadCrossTrafficMb)
                    .crossTrafficStatsErrors(crossTrafficErrors)
                    .build();
            // Stored before code 8 is posted, so the result-sending thread and any reader of
            // lastResult see this test's result.
            SpeedTestRunner.lastResult = result;

            testState = 8;
            // Code 8 hands the result object to onTestFinished on the main thread.
            postMessage(8, result);
            // endregion

            // region Send test results
            Thread sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SdkLogger.logMessage("Sending result thread STARTED!");

                        SdkLogger.logMessage("##### Lat:" + latitude + " Lon:" + longitude);

                        // Nothing is sent for a missing or invalid result; a custom-server result
                        // skips sendTestResults but still goes to sendToLogs.
                        if (lastResult != null) {
                            if (lastResult.isValid()) {
                                if (lastResult.getServer().Id != Server.CUSTOM_SERVER_ID) {
                                    NetworkHelper.sendTestResults(context, lastResult, true);
                                }
                                sendToLogs(context, lastResult, 0);
                            }
                        }
                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                        SdkLogger.logCrashlytics(e, context);
                    }
                    SdkLogger.logMessage("Sending result thread FINISHED!");
                }
            });
            // Sending runs on its own thread, so the location polling and retries in sendToLogs do
            // not hold up the end of run.
            sendThread.start();
            // endregion

            SdkLogger.logMessage("Runnable:end");
            // Cleared here so startAsync can begin a new test; the send thread may still be
            // running at that point.
            testThread = null;

        } catch (Throwable throwable) {
            // stopWifiMonitor and stopPingThread check their threads for null, so this path also
            // works when the helpers were never started.
            stopWifiMonitor();
            stopPingThread();
            SdkLogger.logThrowable(throwable);
            SdkLogger.logCrashlytics(new Exception(throwable), context);
            // Code 14 carries only the Throwable's message, which may be null; notifyListener
            // passes it on as the text "null" in that case.
            postMessage(14, throwable.getMessage());
            testThread = null;
        }

        // Reached after a normal end and after the outer catch; the early returns above either
        // broadcast false themselves or return before the active broadcast was sent.
        CommonUtils.sendBroadcastActiveTestAction(context, false);
    }

    /**
     * Samples link speed (when known) and RSSI once per second until the flag is cleared or the
     * thread is interrupted.
     */
    private void startWifiMonitor() {

        wifiMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The flag is set inside the new thread, so a stopWifiMonitor call has effect
                    // only once this line has run.
                    wifiMonitorRunning = true;

                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    while (wifiMonitorRunning) {

                        Integer linkSpeed = ProbeCommands.getLinkSpeed(context);

                        // A null link speed adds no sample, while RSSI is added on every pass, so
                        // the two lists can differ in length.
                        if (linkSpeed != null)
                            linkSpeedSamples.add((double) linkSpeed);

                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        int signalStrength = wifiInfo.getRssi();

                        rssiSamples.add(signalStrength);

                        // An interrupt from stopWifiMonitor breaks this sleep with
                        // InterruptedException, which the catch logs before the thread ends.
                        Thread.sleep(1000);
                    }
                }
                catch (Exception e) {
                    SdkLogger.logThrowable(e);
                }


            }
        });

        wifiMonitorThread.start();
    }

    /**
     * Clearing the flag is seen only when the next output line arrives; the interrupt does not
     * unblock the readLine call.
     */
    private void stopPingThread() {
        pingRunning = false;
        if (pingThread != null)
            pingThread.interrupt();
    }

    /**
     * The interrupt wakes the monitor from its one-second sleep so it ends without waiting out
     * that second.
     */
    private void stopWifiMonitor() {
        wifiMonitorRunning = false;
        if (wifiMonitorThread != null)
            wifiMonitorThread.interrupt();
    }

    /**
     * Pings the Wi-Fi gateway once per second for the expected span of both phases and records
     * each reply time in milliseconds.
     */
    private void startPingThread() {

        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pingRunning = true;

                // With both timeouts at 8000 ms this gives (8000 + 8000 + 2000) / 1000 = 18
                // seconds, passed to ping as its -w deadline.
                int durationSec = (downloadTimeoutMs + uploadTimeoutMs + 2000) / 1000;

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                // The DHCP gateway is an int IPv4 address; Formatter turns it into the dotted text
                // that ping expects.
                String host = Formatter.formatIpAddress(dhcpInfo.gateway);

                // -v verbose, -n numeric output only, -W time to wait for response in seconds, -w deadline in seconds, -t TTL
                String pingCommand = "ping -i 1 -n -s 32 -t 128 -w " + durationSec + " -W 10 -v " + host;

                try {

                    SdkLogger.logFormatted("SpeedTest:startPingThread: %s", pingCommand);
                    // The command string is split on spaces by Runtime.exec, so host and options
                    // reach ping as separate arguments.
                    Process process = Runtime.getRuntime().exec(pingCommand);
                    SdkLogger.logMessage("Ping process after exec() | " + process.toString());

                    // The local deadline matches the -w value, so reading stops even if ping keeps
                    // printing past it.
                    long testFinish = System.currentTimeMillis() + durationSec * 1000;

                    BufferedReader inputReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    SdkLogger.logMessage("Ping process after process.getInputStream()");

                    String sample;
                    // readLine blocks between replies. The loop ends when ping closes its output,
                    // the deadline passes or pingRunning is cleared.
                    while ((sample = inputReader.readLine()) != null) {
                        long now = System.currentTimeMillis();

                        if (now >= testFinish || !pingRunning)
                            break;

                        try {

                            // Blank lines, the header and the summary carry no single reply time
                            // and are skipped.
                            if (sample.isEmpty() || sample.contains("statistics") || sample.contains("min/avg/max/mdev") ||
                                    sample.contains("bytes of data.") || sample.contains(" packets transmitted, ")
                            ) {

                            } else {
                                // Takes the text between the last "time=" and the last "ms": for
                                // "icmp_seq=1 ttl=64 time=2.35 ms" that is "2.35 ", and
                                // Double.valueOf ignores the trailing space, giving 2.35.
                                if (sample.contains("time=")) {
                                    int tIndex = sample.lastIndexOf("time=");
                                    int msIndex = sample.lastIndexOf("ms");

                                    if (tIndex < 0 || msIndex < 0) {
                                        continue;
                                    }

                                    String timeMs = sample.substring(tIndex + "time=".length(), msIndex);

                                    // A line that does not parse only loses that sample; the inner
                                    // catch logs it and reading continues.
                                    pingToRouterSamples.add(Double.valueOf(timeMs));
                                }
                            }
                        } catch (Exception e) {
                            SdkLogger.logThrowable(e);
                        }
                    }

                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                } finally {
                    // Cleared on every exit so stopPingThread and later checks see the thread as
                    // finished.
                    pingRunning = false;
                }


            }
        });

        pingThread.start();
    }

    /**
     * Index 0 and 1 take the received-bytes event (100), index 2 and 3 the sent-bytes event (200);
     * error event 300 is appended for any index.
     */
    private void startUpnpStats(int index) {

        // byte counters for download and upload start and end (100: received bytes, 200: sent bytes, 300: error)
        UPnPInternetStats.Listener statsListener = new UPnPInternetStats.Listener() {
            @Override
            public void onResult(int eventId, Object result) {
                SdkLogger.logMessage("getUPnPStats:: index:" + index + " | key:" + eventId + " | value: " + result);

                // A counter the router left empty ("") leaves the slot unchanged.
                if (index == 0 || index == 1) {
                    // An empty counter leaves the slot as it was, so its difference may come from
                    // an older reading.
                    if (eventId == 100 && !result.toString().isEmpty())
                        upnpByteCounters[index] = Long.valueOf(result.toString());
                } else if (index == 2 || index == 3) {
                    if (eventId == 200 && !result.toString().isEmpty())
                        upnpByteCounters[index] = Long.valueOf(result.toString());
                }

                if (eventId == 300) {
                    crossTrafficErrors += result;
                }

            }
        };

        // The listener is installed before collectData, so the answers to this request are stored
        // in the slot for this index.
        upnpManager.setListener(statsListener);
        upnpManager.collectData();
    }

    // region Test threads

    protected boolean runPingTest() {
        // Returns false only when stopTest came first. Exceptions are logged and the method still
        // returns true, so the test goes on with whatever pingMs holds.
        try {
            SdkLogger.logMessage("runPingTest:begin");

            //region Ping
            testState = 2;
            postMessage(2, true);

            if (stopRequested) {
                return false;
            }

            // The value is in milliseconds and goes into the result as an int, so fractions are
            // dropped.
            pingMs = Pinger.pingDefaultGroup(server.Domain, 5, 3, 0.5);
            // Pinger truncates to whole ms: a reply under 1 ms counts as 1, as in the Wi-Fi test,
            // so the result stays valid.
            if (pingMs == 0) {
                pingMs = 1;
            }

            // Without a connection, code 9 is posted instead of code 3, but true is still returned
            // and run goes on to the download phase.
            if (CommonUtils.isNetworkConnected(context)) {
                testState = 3;
                postMessage(3, pingMs);
            } else {
                testState = 9;
                postMessage(9, "No connection. PING stage");
            }

            SdkLogger.logFormatted("runPingTest:end:%f", pingMs);
            //endregion

        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }

        return true;
    }

    /**
     * Starts threadCount workers and keeps one spare, waits up to 4 s for the first bytes, then
     * samples every 100 ms until downloadTimeoutMs passes or all counted workers finish. Returns
     * false after a connect timeout, lost network or stopTest, each having posted code 9.
     */
    protected boolean runDownloadTest(int threadCount, List<Long> out_downloadSamples) {

        SdkLogger.logFormatted("runDownloadTest: %d", threadCount);

        testState = 4;
        postMessage(4, true);

        extraThreadsStarted = false;

        String serverURL;
        if (server.Id != null && server.Id == Server.CUSTOM_SERVER_ID) {
            serverURL = server.CustomDownloadURL;
        } else {
            // Non-custom servers fetch a fixed file from the server's download folder; custom
            // servers use CustomDownloadURL as given.
            serverURL = server.Scheme + "://" + server.Domain + server.DownloadFolderPath + "image31.jpg";
        }

        DownloadWorkerThread threads[] = new DownloadWorkerThread[threadCount + 1];
        for (int i = 0; i < threads.length; i++) {
            // Each worker gets its own URL with a random getId query value.
            threads[i] = new DownloadWorkerThread(i, serverURL + "?getId=" + UUID.randomUUID().toString());
        }
        // The last slot is left unstarted as the spare that the speed check below may start.
        for (int i = 0; i < threads.length - 1; i++) {
            threads[i].start();
        }

        long CONNECT_TIMEOUT = 4000; // 4 sec
        long connectTimeoutTime = System.currentTimeMillis() + CONNECT_TIMEOUT;
        // Loops until some started worker reports bytes. The 4 s timeout is checked inside the
        // inner loop, and on expiry every worker, spare included, gets its stop flag before code 9
        // is posted.
        for (boolean isAnyConnected = false; !isAnyConnected;) {
            for (int i = 0; i < threads.length - 1; i++) {
                if (threads[i].transferredBytes != 0) {
                    isAnyConnected = true;
                    break;
                }
                if (System.currentTimeMillis() > connectTimeoutTime) {
                    for (int j = 0; j < threads.length; j++)
                        threads[j].stopRequested = true;
                    testState = 9;
                    postMessage(9, "Connection timeout. DOWNLOAD stage");
                    return false;
                }
            }
        }

        long totalByteCounted = 0;
        long dlStart = System.currentTimeMillis();

        double currentAverageMbps = 0;
        long currentAverage;
        long lastDownloadByteCount = 0;

        long lastReadUpdate = dlStart;
        try {
            for (; ; ) {
                // Polled at the start of each tick, so stopTest or lost connectivity ends the
                // phase within about 100 ms; the false return makes run stop the helpers.
                if (!CommonUtils.isNetworkConnected(context) || stopRequested) {
                    for (int i = 0; i < threads.length; i++)
                        threads[i].stopRequested = true;
                    testState = 9;
                    postMessage(9, "No connection or 'stop threads' action. DOWNLOAD stage");
                    return false;
                }
                CommonUtils.sleep(100);
                long now = System.currentTimeMillis();

                long totalTime = now - dlStart;
                // finished starts at 1 and stays 1 only if every counted worker reports
                // isFinished, so an early exit needs all of them done.
                int finished = 1;
                totalByteCounted = 0;
                // The spare is counted only once it has been started, so its unstarted slot adds
                // neither bytes nor a finished check.
                for (int i = 0; i < threads.length - (extraThreadsStarted ? 0 : 1); i++) {
                    finished = finished != 0 && threads[i].isFinished() ? 1 : 0;
                    totalByteCounted += threads[i].transferredBytes;
                }
                // Bytes × 8 / milliseconds is kilobits per second: 12,500,000 bytes in 2000 ms
                // gives 100,000,000 / 2000 = 50,000 kbps, which is 50 Mbps after the division by
                // 1000 below.
                long overallAverage = totalByteCounted * 8L / totalTime;

                // The rate over the last tick, about 100 ms, in the same kbps units; these
                // per-tick values are the samples returned to run.
                long currentSpeed = (totalByteCounted - lastDownloadByteCount) * 8 / (now - lastReadUpdate);
                out_downloadSamples.add(currentSpeed);

                long sumSamples = 0;
                for (int i =0; i < out_downloadSamples.size(); i++) {
                    sumSamples += out_downloadSamples.get(i);
                }

                // The mean of all per-tick samples so far, then the larger of that mean and the
                // overall average is used, so a slow tick does not pull the figure below the
                // overall average.
                currentAverage = sumSamples / out_downloadSamples.size();

                SdkLogger.logMessage("currentAverage | currentSpeed -> " + currentAverage + " | " + currentSpeed);
                currentAverage = overallAverage > currentAverage ? overallAverage : currentAverage;

                currentAverageMbps = currentAverage / 1000.0;

                // Above 150 Mbps, once per phase, the single spare worker in the last slot is
                // started; its bytes count from the next tick.
                if (currentAverageMbps > 150 && !extraThreadsStarted) {
                    extraThreadsStarted = true;
                    // Start extra threads
                    for (int i = threads.length - 1; i >= (threads.length - 1); i--) {
                        threads[i].start();
                    }
                }

                // Elapsed time against the 8000 ms timeout: at 4000 ms this gives 50, and the
                // final tick can exceed 100.
                testProgress = (int) (totalTime * 100 / downloadTimeoutMs);
                lastDownloadByteCount = totalByteCounted;
                lastReadUpdate = now;

                // clampSpeed keeps the shown speed within ±10 % of the previous tick's value.
                downloadSpeedMbps = clampSpeed(downloadSpeedMbps, currentAverageMbps);

                // Code 10 carries [progress, clamped Mbps, MB so far] as a Double array, which
                // notifyListener unpacks.
                postMessage(10, new Double[] {
                                (double) testProgress,
                                downloadSpeedMbps,
                                (double)totalByteCounted / 1024 / 1024}
                        );

                if (totalTime >= downloadTimeoutMs || finished != 0)
                    break;
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
            totalByteCounted = lastDownloadByteCount;
        }

        // Every worker, including an unstarted spare, gets its stop flag set when the loop ends.
        for (int i = 0; i < threads.length; i++)
            threads[i].stopRequested = true;

        testProgress = 100;

        downloadTransferredMb = CommonUtils.roundDouble((double)totalByteCounted / 1024 / 1024, 4);
        // The final speed is the last unclamped average, so it may differ from the last progress
        // value shown; code 5 carries this same number.
        downloadSpeedMbps = currentAverageMbps;

        testState = 5;
        postMessage(5, currentAverageMbps);

        // Waiting before next test start
        CommonUtils.sleep(500);

        SdkLogger.logMessage("runDownloadTest:end");
        return true;
    }

    /**
     * Works like runDownloadTest but with upload workers, codes 6, 11 and 7, and uploadTimeoutMs;
     * a false return likewise follows code 9.
     */
    protected boolean runUploadTest(int threadCount, List<Long> out_uploadSamples) {
        SdkLogger.logFormatted("runUploadTest: %d", threadCount);

        testState = 6;
        postMessage(6, true);

        extraThreadsStarted = false;

        String uploadURL;
        if (server.Id != null && server.Id == Server.CUSTOM_SERVER_ID) {
            uploadURL = server.CustomUploadURL;
        } else {
            // Non-custom servers post to "upload." plus the server's Script value in the upload
            // folder; custom servers use CustomUploadURL.
            uploadURL = server.Scheme + "://" + server.Domain + server.UploadFolderPath + "upload." + server.Script;
        }

        UploadWorkerThread threads[] = new UploadWorkerThread[threadCount + 1];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new UploadWorkerThread(i, uploadURL + "?getId=" + UUID.randomUUID().toString());
        }
        for (int i = 0; i < threads.length - 1; i++) {
            threads[i].start();
        }

        long CONNECT_TIMEOUT = 4000; // 4 sec
        long connectTimeoutTime = System.currentTimeMillis() + CONNECT_TIMEOUT;
        // The same 4 s wait for the first transferred bytes as in the download phase, ending with
        // code 9 and stop flags on all workers.
        for (boolean isAnyConnected = false; !isAnyConnected;) {
            for (int i = 0; i < threads.length - 1; i++) {
                if (threads[i].transferredBytes != 0) {
                    isAnyConnected = true;
                    break;
                }
                if (System.currentTimeMillis() > connectTimeoutTime) {
                    for (int j = 0; j < threads.length; j++)
                        threads[j].stopRequested = true;
                    testState = 9;
                    postMessage(9, "Connection timeout. UPLOAD stage");
                    return false;
                }
            }
        }

        long totalByteCounted = 0;
        long ulStart = System.currentTimeMillis();

        double currentAverageMbps = 0;
        long currentAverage;
        long lastUploadByteCount = 0;

        long rssiSamplesCount = rssiSamples.size();
        long linkSamplesCount = linkSpeedSamples.size();

        long lastStatUpdate = ulStart;
        try {
            for (; ; ) {
                // Checked at the start of each tick; stopTest or lost connectivity ends the upload
                // phase with code 9 and a false return.
                if (!CommonUtils.isNetworkConnected(context) || stopRequested) {
                    for (int i = 0; i < threads.length; i++)
                        threads[i].stopRequested = true;
                    testState = 9;
                    postMessage(9, "No connection or 'stop threads' action. UPLOAD stage");
                    return false;
                }
                CommonUtils.sleep(100);
                long now = System.currentTimeMillis();

                long totalTime = now - ulStart;
                int finished = 1;
                totalByteCounted = 0;
                for (int i = 0; i < threads.length - (extraThreadsStarted ? 0 : 1); i++) {
                    finished = finished != 0 && threads[i].isFinished() ? 1 : 0;
                    totalByteCounted += threads[i].transferredBytes;
                }
                // Same kbps arithmetic as the download phase: bytes × 8 / milliseconds.
                long overallAverage = totalByteCounted * 8 / totalTime;

                long currentSpeed = (totalByteCounted - lastUploadByteCount) * 8 / (now - lastStatUpdate);
                out_uploadSamples.add(currentSpeed);

                long sumSamples = 0;
                for (int i =0; i < out_uploadSamples.size(); i++) {
                    sumSamples += out_uploadSamples.get(i);
                }

                currentAverage = sumSamples / out_uploadSamples.size();

                // As in the download phase, the larger of the sample mean and the overall average
                // is used.
                currentAverage = overallAverage > currentAverage ? overallAverage : currentAverage;

                currentAverageMbps = currentAverage / 1000.0;

                // Only the one spare worker in the last slot is started, once, when the average
                // exceeds 150 Mbps.
                if (currentAverageMbps > 150 && !extraThreadsStarted) {
                    extraThreadsStarted = true;
                    // Start extra threads
                    for (int i = threads.length - 1; i >= (threads.length - 1); i--) {
                        threads[i].start();
                    }
                }

                testProgress = (int)(totalTime * 100 / uploadTimeoutMs);
                lastUploadByteCount = totalByteCounted;
                lastStatUpdate = now;

                // The shown upload speed moves at most 10 % per tick; the value stored after the
                // loop is unclamped.
                uploadSpeedMbps = clampSpeed(uploadSpeedMbps, currentAverageMbps);

                postMessage(11, new Double[] {
                                (double) testProgress,
                                uploadSpeedMbps,
                                (double)totalByteCounted / 1024 / 1024}
                );

                if (totalTime >= uploadTimeoutMs || finished != 0)
                    break;
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
            // After an exception the byte total falls back to the last complete tick.
            totalByteCounted = lastUploadByteCount;
        }

        for (int i = 0; i < threads.length; i++)
            threads[i].stopRequested = true;

        testProgress = 100;

        uploadTransferredMb = CommonUtils.roundDouble((double)totalByteCounted / 1024 / 1024, 4);
        // Final upload speed in Mbps, the same value code 7 carries to onUploadTestFinished.
        uploadSpeedMbps = currentAverageMbps;

        testState = 7;
        postMessage(7, currentAverageMbps);

        // Waiting before next test start
        CommonUtils.sleep(500);

        SdkLogger.logMessage("runUploadTest:end");
        return true;
    }

    /**
     * Only sets the flag. The ping stage checks it once before pinging, and the download and
     * upload loops on each tick; the server lookup and the steps after upload do not check it.
     */
    public void stopTest() {
        SdkLogger.logMessage("!!! SpeedTest::stopTest()");
        stopRequested = true;
    }

    // endregion

    // region Misc

    private void postMessage(int what, Object object) {
        // Messages posted before startAsync has created the handler are dropped without notice.
        Message msg = new Message();
        // A new Message per call; what is the stage code and obj its payload, read by
        // notifyListener.
        msg.what = what;
        msg.obj = object;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Non-null while a run is in progress; startAsync sets it and run clears it on each exit path.
     */
    private Thread testThread;

    /**
     * May be set before or during a test; notifyListener reads it on the main thread for each
     * message and ignores messages while it is null.
     */
    public void setListener(SpeedTestListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the closest server on a new thread and hands it to callback on the main thread; on
     * error the message carries no object, so callback gets null.
     */
    public static void getBestServer(Context context, final SpeedTestListener.GetBestServer callback) {

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is null when onError sent the message, and the cast passes that null on
                // unchanged.
                callback.getBestServerCallback((Server) msg.obj);
            }
        };

        Thread lookupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkHelper.getCloseServers(context, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        SdkLogger.logMessage("SpeedTest::getBestServer: " + ((Server) data).printInfo());
                        Message message = new Message();
                        message.obj = data;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onError(String error) {
                        SdkLogger.logMessage("SpeedTest::getBestServer: " + error);
                        Message message = new Message();
                        handler.sendMessage(message);
                    }
                }, false);
            }
        });
        lookupThread.start();
    }

    /**
     * Runs on the main thread for each message. Numeric payloads are parsed back from their text
     * form, and any Throwable from parsing or from the listener is caught and logged, so one bad
     * message does not stop later ones.
     */
    private void notifyListener(int what, Object object){

        try {

            if (listener == null) {
                return;
            }

            String message = String.valueOf(object);
            switch (what) {
                case 1:
                    listener.onTestStarted();
                    break;

                case 2:
                    listener.onPingStarted();
                    break;

                case 3:
                    // Ping arrives as a double in ms and is cut to an int, for example 23.8
                    // becomes 23.
                    int ping = (int) Double.parseDouble(message);
                    listener.onPingFinished(ping);
                    break;

                case 4:
                    listener.onDownloadTestStarted();
                    break;

                case 5:
                    double dSpeed = Double.parseDouble(message);
                    listener.onDownloadTestFinished(dSpeed);
                    break;

                case 6:
                    listener.onUploadTestStarted();
                    break;

                case 7:
                    double uSpeed = Double.parseDouble(message);
                    listener.onUploadTestFinished(uSpeed);
                    break;

                case 8:
                    SpeedTestResult result = (SpeedTestResult) object;
                    listener.onTestFinished(result);
                    break;

                case 9:
                    SdkLogger.logMessage("SpeedTestState.TEST_INTERRUPTED -> " + message);
                    listener.onTestInterrupted(message);
                    break;

                case 10:
                    Double[] downloadProgress = (Double[]) object;
                    // Progress above 100 is capped at 100 and the speed is rounded to 2 decimals
                    // before the callback; the MB value is passed unchanged.
                    int downloadProgressInt = downloadProgress[0].intValue();
                    double downloadSpeedValue = CommonUtils.roundDouble(downloadProgress[1], 2);
                    downloadProgressInt = downloadProgressInt > 100 ? 100: downloadProgressInt;
                    double downloadSizeValue = downloadProgress[2];
                    listener.onDownloadTestProgress(downloadProgressInt, downloadSpeedValue, downloadSizeValue);
                    break;

                case 11:
                    Double[] uploadProgress = (Double[]) object;
                    // The same capping and rounding as download progress, for upload.
                    int uploadProgressInt = uploadProgress[0].intValue();
                    double uploadSpeedValue = CommonUtils.roundDouble(uploadProgress[1], 2);
                    uploadProgressInt = uploadProgressInt > 100 ? 100: uploadProgressInt;
                    double uploadSizeValue = uploadProgress[2];
                    listener.onUploadTestProgress(uploadProgressInt, uploadSpeedValue, uploadSizeValue);
                    break;

                case 13:
                    listener.onFindingBestServerStarted();
                    break;

                case 12:
                    // Code 12 only reports the failure; the error text is logged here but not
                    // passed to onFetchServerFailed.
                    SdkLogger.logMessage("SpeedTestState.FETCH_SERVER_ERROR -> " + message);
                    listener.onFetchServerFailed();
                    break;

                case 14:
                    SdkLogger.logMessage("SpeedTestState.TEST_FATAL_ERROR -> " + message);
                    // Code 14 comes from the outer catch in run after the helpers have been
                    // stopped.
                    listener.onTestFatalError(message);
                    break;

                case 15:
                    SdkLogger.logMessage("SpeedTestState.TEST_WARNING -> " + message);
                    // Code 15 is a warning; the test goes on after it.
                    listener.onTestWarning(message);
                    break;

            }
        } catch (Throwable e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(new Exception(e), context);
        }

    }

    /**
     * With oldSpeed 50, a new 60 is cut to 55 and a new 40 is raised to 45; when oldSpeed is 0, as
     * on the first tick, the new value passes through unchanged.
     */
    private double clampSpeed(double oldSpeed, double newSpeed) {
        if (oldSpeed > 0) {
            double limit = oldSpeed * 1.1;

            if (newSpeed > limit) {
                newSpeed = limit;
            } else {
                limit = oldSpeed * 0.90;

                if (newSpeed < limit) {
                    newSpeed = limit;
                }
            }
        }
        return newSpeed;
    }

    // endregion

    private void sendToLogs(Context context, SpeedTestResult result, int retryNum) {

        // Builds a JSON record of the result, location, device, cell and Wi-Fi details and posts
        // it. On a response other than 200 it calls itself again, up to 3 retries after the first
        // attempt, waiting between tries.
        SdkLogger.logMessage("SpeedTest:sendToLogs - START");

        // Stays -1 when an exception happens before a response code is read, which counts as a
        // failure and leads to a retry.
        int response = -1;

        HttpURLConnection connection = null;

        Location location = null;
        try {
            LocationHelper locationHelper = new LocationHelper(context);

            // The stored location is used only when latitude, longitude and accuracy are all
            // nonzero; otherwise a new location is requested and polled.
            if (result.getLatitude().floatValue() != 0f && result.getLongitude().floatValue() != 0f
                    && result.getAccuracy().floatValue() != 0f) {
                location = new Location("fused");

                location.setLatitude(result.getLatitude().floatValue());
                location.setLongitude(result.getLongitude().floatValue());
                location.setAccuracy(result.getAccuracy());
            }
            else {
                // get current location again if the stored one is missing
                locationHelper.requestLocation(context);

                int i = 0;
                while (true) {
                    location = locationHelper.getLastLocation();

                    CommonUtils.sleep(1000);

                    // Reads the last location, waits one second, and stops once a location exists
                    // or after 8 reads; a location found on the third read costs about 3 seconds.
                    if ((location != null) || (++i >= 8)) {
                        break;
                    }
                }

                locationHelper.stopLocationUpdates();
            }

            // A POST with a JSON body, chunked streaming and 60-second connect and read timeouts.
            connection = (HttpURLConnection) new URL("https://telemetry.example/logs").openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            String osVer = Build.VERSION.RELEASE;
            // SECURITY_PATCH exists only from API 23 (M), so older devices report the release
            // string alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                osVer = osVer + "-" + Build.VERSION.SECURITY_PATCH;

            String countryCode = locationHelper.resolveCountryCode(location);
            String cityName = locationHelper.getCityName(location);
            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            String networkOperator = ProbeCommandsManager.getNetworkOperator(context);
            String cellularType = ProbeCommandsManager.getNetworkTypeName(context);
            String activeConnection = CommonUtils.getNetworkGeneration(context);
            String RSSI = ProbeCommandsManager.getWifiRssi(context);

            String bssid = ProbeCommands.getWifiBssid(context);

            // Starts empty, so a missing TelephonyManager leaves out the SimOperator key.
            String simOperator = "";

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simOperator = tm.getSimOperator();
            }

            // Cellular identity
            String CID = null;
            String LAC = null;
            String PSC = null;

            // CID, LAC and PSC stay null without a GSM cell location, and their keys are then left
            // out.
            GsmCellLocation gsmCellLocation = ProbeCommandsManager.getGsmCellLocation(context);
            if (gsmCellLocation != null) {
                CID = gsmCellLocation.getCid() + "";
                LAC = gsmCellLocation.getLac() + "";
                PSC = gsmCellLocation.getPsc() + "";
            }

            String signalStrength = ProbeCommandsManager.getSignalStrengthString(context);

            HashMap<String, String> cellIdentities = ProbeCommandsManager.getCellIdentities(context);
            HashMap<String, HashMap<String, String>> neighborCells = ProbeCommandsManager.getNeighborCells(context);

            Integer linkSpeed = ProbeCommands.getLinkSpeed(context);
            Boolean isCharging = CommonUtils.isCharging(context);

            // Most keys are added only when their value exists or is non-empty, so the JSON shape
            // changes from device to device.
            JSONObject wifiAreaStats = new JSONObject();

            if (isCharging != null){
                wifiAreaStats.put("Charging", isCharging ? 1 : 0);
            }

            if (location != null) {
                wifiAreaStats.put("Lat", location.getLatitude());
                wifiAreaStats.put("Lon", location.getLongitude());
                wifiAreaStats.put("Acc", location.getAccuracy());
                wifiAreaStats.put("Provider", location.getProvider());
            }

            if (countryCode != null && !countryCode.isEmpty()) { wifiAreaStats.put("CountryCode", countryCode); }
            if (cityName != null && !cityName.isEmpty()) { wifiAreaStats.put("CityName", cityName); }
            if (osVer != null && !osVer.isEmpty()) { wifiAreaStats.put("OS", osVer); }

            if (networkOperator != null && !networkOperator.isEmpty()) { wifiAreaStats.put("NetworkOperator", networkOperator); }
            if (simOperator != null && !simOperator.isEmpty()) { wifiAreaStats.put("SimOperator", simOperator); }
            if (cellularType != null && !cellularType.isEmpty()) { wifiAreaStats.put("CellularType", cellularType); }
            if (RSSI != null && !RSSI.isEmpty()) { wifiAreaStats.put("RSSI", RSSI); }
            if (CID != null && !CID.isEmpty()) { wifiAreaStats.put("CID", CID); }
            if (LAC != null && !LAC.isEmpty()) { wifiAreaStats.put("LAC", LAC); }
            if (PSC != null && !PSC.isEmpty()) { wifiAreaStats.put("PSC", PSC); }

            if (linkSpeed != null) { wifiAreaStats.put("LinkSpeed", linkSpeed); }

            // Cell identity entries are merged as top-level keys and can overwrite a key of the
            // same name added earlier.
            if (cellIdentities != null)
                if (!cellIdentities.isEmpty())
                    for (Map.Entry<String, String> entry : cellIdentities.entrySet())
                        wifiAreaStats.put(entry.getKey(), entry.getValue());

            if (neighborCells != null) {
                if (!neighborCells.isEmpty()) {
                    try {
                        // Neighbor cells are turned into JSON text with Gson and then nested as an
                        // object; a failure here drops only this key.
                        wifiAreaStats.put("NeighborCells", new JSONObject(new Gson().toJson(neighborCells)));
                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                        SdkLogger.logCrashlytics(e, context);
                    }
                }
            }

            if (signalStrength != null && !signalStrength.isEmpty()) { wifiAreaStats.put("SignalStrengthString", signalStrength); }
            if (bssid != null && !bssid.isEmpty()) { wifiAreaStats.put("BSSID", bssid); }

            // Present only if it was filled after startAsync cleared it for this test.
            if (!ProbeCommands.cachedCloudflareInfo.isEmpty())
                wifiAreaStats.put("CF", ProbeCommands.cachedCloudflareInfo);

            if (unstableWifi)
                wifiAreaStats.put("isUnstableWifi", true);

            if (crossTraffic)
                wifiAreaStats.put("isCrossTraffic", true);

            String uniqueID;
            // For a GDPR country the ID is sent as "NONE" instead of the stored unique ID.
            if (GdprHelper.isGdprCountry(context, countryCode)) {
                uniqueID = "NONE";
            } else {
                ProbePreferences preferences = ProbePreferences.getInstance(context);
                uniqueID = preferences.getUniqueId();
            }

            // A pipe-separated summary of the main result fields, sent as one string under
            // TestResult.
            String testResult = "Time=" + result.getDate().getTime() + "|" +
                    "Server=" + result.getServer().printInfo() + "|" +
                    "ServerID=" + result.getServer().Id + "|" +
                    "Ping=" + result.getPing() + "|" +
                    "DownloadSpeed=" + result.getDownloadSpeed() + "|" +
                    "UploadSpeed=" + result.getUploadSpeed() + "|" +
                    "TestLength=" + result.getLength();

            // Log text returned by SdkLogger.drainLog is attached under Debug when it is not
            // empty.
            String debug = SdkLogger.drainLog();
            if (debug != null && !debug.isEmpty()) {
                wifiAreaStats.put("Debug", debug);
            }

            wifiAreaStats.put("DownloadTransferredMb", result.getDownloadTransferredMb());
            wifiAreaStats.put("UploadTransferredMb", result.getUploadTransferredMb());

            // Custom URLs are included only when the server has them.
            if (result.getServer().CustomDownloadURL != null) {
                wifiAreaStats.put("CustomServerDownloadURL", result.getServer().CustomDownloadURL);
            }
            if (result.getServer().CustomUploadURL != null) {
                wifiAreaStats.put("CustomServerUploadURL", result.getServer().CustomUploadURL);
            }

            if (result.getDownloadCrossTrafficSpeed() != null)
                wifiAreaStats.put("DownloadCrossTrafficSpeed", result.getDownloadCrossTrafficSpeed());
            if (result.getUploadCrossTrafficSpeed() != null)
                wifiAreaStats.put("UploadCrossTrafficSpeed", result.getUploadCrossTrafficSpeed());
            if (result.getDownloadCrossTrafficTransferredMb() != null)
                wifiAreaStats.put("DownloadCrossTrafficMb", result.getDownloadCrossTrafficTransferredMb());
            if (result.getUploadCrossTrafficTransferredMb() != null)
                wifiAreaStats.put("UploadCrossTrafficMb", result.getUploadCrossTrafficTransferredMb());

            if (result.getCrossTrafficStatsErrors() != null) {
                if (!result.getCrossTrafficStatsErrors().isEmpty())
                    wifiAreaStats.put("CrossTrafficStatsErrors", result.getCrossTrafficStatsErrors());
            }

            // Samples are joined with a trailing bar, for example [120, 340] gives "120|340|"; an
            // empty list gives "" and its key is left out.
            String downloadSamples = "";
            for (Long sample : result.getDownloadSamples())
                downloadSamples += sample + "|";

            String uploadSamples = "";
            for (Long sample : result.getUploadSamples())
                uploadSamples += sample + "|";

            String linkSpeedSamples = "";
            for (Double sample : result.getLinkSpeedSamples())
                linkSpeedSamples += sample + "|";

            String pingToRouterSamples = "";
            for (Double sample : result.getPingToRouterSamples())
                pingToRouterSamples += sample + "|";

            String RSSISamples = "";
            String RSSISamplesLevels = "";
            for (int sample : result.getRSSISamples()) {
                RSSISamples += sample + "|";
                // The same 11-step level used by the unstable-Wi-Fi check, so the logged levels
                // match what that check measured.
                RSSISamplesLevels += WifiManager.calculateSignalLevel(sample, 11) + "|";
            }

            if (!downloadSamples.isEmpty())
                wifiAreaStats.put("DownloadSamples2", downloadSamples);
            if (!uploadSamples.isEmpty())
                wifiAreaStats.put("UploadSamples2", uploadSamples);
            if (!linkSpeedSamples.isEmpty())
                wifiAreaStats.put("LinkSpeedSamples", linkSpeedSamples);
            if (!pingToRouterSamples.isEmpty())
                wifiAreaStats.put("PingSamples", pingToRouterSamples);

            if (!RSSISamples.isEmpty())
                wifiAreaStats.put("RSSISamples", RSSISamples);
            if (!RSSISamplesLevels.isEmpty())
                wifiAreaStats.put("RSSISamplesLevels", RSSISamplesLevels);

            wifiAreaStats.put("ActiveConnection", activeConnection);
            wifiAreaStats.put("DeviceInfo", deviceInfo);
            wifiAreaStats.put("PackageName", packageName);
            wifiAreaStats.put("TestResult", testResult);
            wifiAreaStats.put("UniqueID", uniqueID);
            wifiAreaStats.put("Version", "4.2.88-ws-1" + "|" + ProbeCommandsManager.getAppVersion(context));
            wifiAreaStats.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            // The attempt number goes along with each post, from 0 on the first try up to 3.
            wifiAreaStats.put("Retry", String.valueOf(retryNum));

            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            String preparedData = wifiAreaStats.toString().replace("\\\\u", "\\u");
            SdkLogger.logMessage("SpeedTest:! -> sendToLogs: Prepared data -> " + preparedData);
            // The body is written as UTF-8 bytes, matching the JSON content type.
            os.write(preparedData.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            // Only 200 ends the retries; any other code, or an exception before this line, leaves
            // response unequal to 200.
            response = connection.getResponseCode();

            SdkLogger.logMessage("SpeedTest:sendToLogs:Response:" + connection.getResponseMessage());
            SdkLogger.logMessage("SpeedTest:sendToLogs:Retry:" + String.valueOf(retryNum) + ":" + String.valueOf(response));

        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logThrowableFormatted(e, "SpeedTest:sendToLogs: %d", retryNum);
        } finally {

            // Disconnect runs on success and on failure, before any retry opens a new connection.
            if (connection != null) connection.disconnect();

        }

        // Retries while retryNum is below 3, so there are at most 4 attempts, all on the calling
        // thread.
        if (response != HttpURLConnection.HTTP_OK && retryNum < 3) {
            retryNum++;
            SdkLogger.logMessage("SpeedTest:sendToLogs:Retry:" + String.valueOf(retryNum) + ":" + String.valueOf(response));

            // After the increment the factor is 1, 2 and 4 for retries 1, 2 and 3.
            int backoffFactor = (int) Math.pow(2, retryNum - 1);

            // When offline, the method waits for connectivity, checking once per second for up to
            // factor × 10 seconds (10, 20 or 40 s); when online it waits one second.
            if (!CommonUtils.isNetworkConnected(context)) {
                int i = 0;

                while (i < backoffFactor * 10) {
                    if (CommonUtils.isNetworkConnected(context))
                        break;

                    i++;

                    CommonUtils.sleep(1000);
                }
            } else {
                CommonUtils.sleep(1000);
            }

            // The recursion is at most 3 calls deep, and each call reruns the location lookup and
            // rebuilds the whole JSON.
            sendToLogs(context, result, retryNum);
        }
    }
}
