/*
 * Runs a scheduled Wi-Fi check and manages the remote device config that controls it. doWork first
 * claims the static inProgress flag and reads the current BSSID. It then loads or refreshes the
 * stored DeviceConfig and checks the scan switch, the minimum interval and whether the BSSID is on
 * the allowed list. If every check passes, it gathers a Wi-Fi scan and a speed test, whose
 * listener callbacks fill instance fields, and posts a combined result, storing it as BackupData
 * when the post fails. The static uploadSettings, downloadSettings and sendBackupResult reach the
 * same server endpoints from outside the worker.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.HttpClientHelper;
import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.Public.IWifiCareDownloadUserSettings;
import com.bradania.android.sdk.Public.IWifiCareUploadUserSettings;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.bradania.android.sdk.Tests.AppProfile;
import com.bradania.android.sdk.Tests.wifi.WifiSpeedTest;
import com.bradania.android.sdk.probe.NetworkUtils;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the WorkManager job and as the WifiSpeedTestListener for the speed test it
 * starts, so the callbacks below write into this instance's fields while doWork polls them.
 */
public class WifiCareWorker extends Worker implements WifiSpeedTestListener {

    /**
     * Static, so it is shared by every worker instance in the process; doWork sets it under the
     * class lock, and each return after that point clears it again so later runs are not locked
     * out.
     */
    public static volatile boolean inProgress = false;

    /**
     * Created in doWork only after a BSSID is found; it parses the config and turns scan results
     * into JSON, while the final result uses a separate null-serializing Gson.
     */
    private Gson gson;
    /**
     * Stays null if the scan step throws, in which case the wifiNetwork key is left out of the
     * result.
     */
    private JSONArray wifiScanResults = null;
    /**
     * Set only by onTestFinished; stays null on a fatal error, an interruption or a timeout, and
     * then wifiTestResult is left out.
     */
    private WifiSpeedTestResult speedTestResult = null;
    /**
     * Held upper-cased so it can be compared with the upper-cased entries of the config's BSSID
     * list.
     */
    private String currentBssid = null;
    /**
     * Polled by doWork's wait loop; any of the three ending callbacks sets it, which lets the
     * two-minute wait end early.
     */
    private boolean speedTestDone = false;

    public WifiCareWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Both arguments are required; a null context or settings makes the listener get code 418 with
     * no request sent.
     */
    public static void uploadSettings(final Context context, final Settings settings, final IWifiCareUploadUserSettings listener) {
        if (settings == null || context == null) {
            SdkLogger.logMessage("@ WifiCareWorker::uploadSettingsToTheServer: settings == null || context == null");
            if (listener != null)
                listener.wifiCareUploadSettings(418, "settings == null || context == null");
            return;
        }

        // Fields are added one by one, so if a later put throws, the ones already added stay and
        // the request is still sent with them.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AppID", context.getPackageName());
            jsonObject.put("AppVersion", ProbeCommandsManager.getAppVersion(context));
            jsonObject.put("CustomerDeviceID", CommonUtils.getUniqueId(context));

            // Settings goes through Gson and is then parsed back into an org.json object, so it is
            // nested as an object rather than as a quoted string.
            Gson gson = new Gson();
            String settingsRaw = gson.toJson(settings);
            jsonObject.put("Settings", new JSONObject(settingsRaw));

        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
            SdkLogger.logCrashlytics(ex, context);
        }

        // The object is only empty when the very first put failed, because every later failure
        // leaves at least AppID in it.
        if (jsonObject.length() <= 0) {
            SdkLogger.logMessage("@ WifiCareWorker::uploadSettingsToTheServer: jsonObject.length() <= 0");
            if (listener != null)
                listener.wifiCareUploadSettings(400, "Prepared JSON is empty");
            return;
        }

        SdkLogger.logMessage("WifiCareWorker::uploadSettingsToTheServer: prepared JSON -> " + jsonObject.toString());

        String url = "https://api.example/Customer/UpdateWifiScanCustomerDeviceConfig";

        // Asynchronous: this method returns at once and the listener is called later from the HTTP
        // client's callback.
        HttpClientHelper.postAsync(url, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                try {
                    SdkLogger.logThrowable(e);
                    if (listener != null)
                        listener.wifiCareUploadSettings(417, e.getMessage()); // Expectation Failed
                } catch (Exception ex) {
                    SdkLogger.logThrowable(ex);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // The listener gets the raw server code and body for any response, not only
                    // for 200; if reading the body throws, the outer catch reports 499 instead.
                    if (listener != null)
                        listener.wifiCareUploadSettings(response.code(), response.body().string());

                    try {
                        // After a successful upload the stored config is refreshed from the
                        // server, with no listener, so the next worker run sees the new settings.
                        if (response.code() == HttpURLConnection.HTTP_OK)
                            WifiCareWorker.downloadSettings(context, null);
                    } catch (Exception ex) {
                        SdkLogger.logThrowable(ex);
                    }
                } catch (Exception ex) {
                    SdkLogger.logThrowable(ex);
                    SdkLogger.logCrashlytics(ex, context);
                    if (listener != null)
                        listener.wifiCareUploadSettings(499, ex.getMessage()); // Client Closed Request
                }
            }
        });
    }

    /**
     * Each call also blocks the worker thread for one second, so every status step adds about a
     * second to the run.
     */
    private void reportStatus(String msg) {
        SdkLogger.logMessage("WifiCareWorker::status -> " + msg);
        Data.Builder data = new Data.Builder();
        data.putString("status", msg);
        setProgressAsync(data.build());
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Always returns success except when the config fetch fails, which asks WorkManager to retry;
     * the early exits only log and return.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        final Context context = getApplicationContext();

        try {
            // This replaces the default uncaught-exception handler for every thread in the
            // process, not only this worker's thread.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

            AppProfile data = AppProfile.getProfile(context);
            // Without access the worker returns before it touches inProgress, so it neither blocks
            // nor frees other runs.
            if (!data.hasWifiCareAccess()) {
                SdkLogger.logMessage("WifiCareWorker::doWork: WifiCareWorker - permission denied");
                Log.d("SDK_LOG", "08 - permission denied! Please, contact us to " +
                        "get more information -> https://vendor.example");
                return ListenableWorker.Result.success();
            }

            try {
                Crashlytics.setUserIdentifier(CommonUtils.getUniqueId(context));
            } catch (Exception ex) {
                SdkLogger.logThrowable(ex);
            }

            try {
                // Waits a random 10 to 1009 ms before claiming the flag, so workers started at the
                // same moment reach the lock at different times.
                Thread.sleep(new Random().nextInt(1000) + 10);
            } catch (Exception ex) {
                SdkLogger.logThrowable(ex);
            }

            // SKIP TASK IF ANOTHER WORK IS IN PROGRESS (checked and set under one lock, so two
            // workers cannot both pass)
            synchronized (WifiCareWorker.class) {
                if (inProgress) {
                    SdkLogger.logMessage("@ WifiCareWorker::doWork: EXIT!  Another worker is already in progress...");
                    return ListenableWorker.Result.success();
                }
                inProgress = true;
            }
            reportStatus("Worker started");

            // DETECT CURRENT BSSID
            currentBssid = PassiveLocationHelper.getBssid(context);
            // With no BSSID there is nothing to match against the allowed list, so the run ends
            // here and is not retried.
            if (currentBssid == null) {
                reportStatus("ERROR: currBSSID == null");
                inProgress = false;
                SdkLogger.logCrashlytics(new Exception("NullBID"), context);
                return ListenableWorker.Result.success();
            }
            currentBssid = currentBssid.toUpperCase();

            gson = new Gson();
            reportStatus("currBSSID -> " + currentBssid);

            // GET TRIGGERED BY
            String owner = getInputData().getString("owner");
            SdkLogger.logMessage("WifiCareWorker::doWork: triggered by -> " + owner);
            // A missing owner counts as "SDK", which keeps the stale-config check and the interval
            // check in force; only "USER" skips them.
            if (owner == null)
                owner = "SDK";

            DeviceConfig deviceConfig = null;
            // A user-triggered run always fetches a fresh config, whatever the age of the stored
            // one.
            boolean shouldUpdateConfig = owner.contentEquals("USER");

            if (!shouldUpdateConfig) {
                // GET SAVED DEVICE CONFIG
                String rawConfig = ProbePreferences.getInstance(context).getWifiCareDeviceConfig();

                try {
                    // If no config is stored, fromJson yields null and getTimestamp throws; the
                    // catch leaves deviceConfig null and shouldUpdateConfig false, so the null
                    // check below handles it.
                    deviceConfig = gson.fromJson(rawConfig, DeviceConfig.class);

                    long now = System.currentTimeMillis();
                    long timestamp = deviceConfig.getTimestamp();
                    // 12 × 60 × 60 × 1000 = 43,200,000 ms; a stored config older than that is
                    // fetched again from the server.
                    if (now - timestamp > 12 * 60 * 60 * 1000) // 12 hours diff
                        shouldUpdateConfig = true;
                } catch (Exception ex) {
                    SdkLogger.logThrowable(ex);
                }
            }

            // UPDATE DEVICE CONFIG
            if (shouldUpdateConfig) {
                HashMap<String, String> map = new HashMap<>();
                map.put("customerDeviceID", CommonUtils.getUniqueId(context));

                // A blocking call on the worker thread; a null response or any code other than 200
                // ends the run.
                Response response = HttpClientHelper.getSync(
                        "https://api.example/Customer/GetWifiScanCustomerDeviceConfig", map);
                if (response == null || response.code() != HttpURLConnection.HTTP_OK) {
                    SdkLogger.logMessage("@ WifiCareWorker::doWork():: GET_WIFI_SCAN_CUSTOMER_DEVICE_CONFIG == null || code != 200");
                    SdkLogger.logCrashlytics(new Exception("FailedConfigUpdate"), context);
                    reportStatus("ERROR: CUSTOMER_DEVICE_CONFIG == null || code != 200");
                    inProgress = false;
                    // The only path that returns retry, so WorkManager schedules this work again
                    // later.
                    return ListenableWorker.Result.retry();
                }

                try {
                    String json = response.body().string();
                    reportStatus("DEVICE_CONFIG -> " + json);

                    // If the body can't be parsed, the catch leaves deviceConfig as it was before
                    // this block, which for a user run is null.
                    deviceConfig = gson.fromJson(json, DeviceConfig.class);
                    // Stored with its fresh timestamp, as downloadSettings does.
                    deviceConfig.setTimestamp(System.currentTimeMillis());
                    ProbePreferences.getInstance(context).setWifiCareDeviceConfig(gson.toJson(deviceConfig));
                } catch (Exception ex) {
                    SdkLogger.logThrowable(ex);
                    SdkLogger.logCrashlytics(ex, context);
                }
            }

            // Without a config the run ends, but it first starts an asynchronous download so that
            // a later run can find a stored config.
            if (deviceConfig == null) {
                reportStatus("ERROR: deviceConfig == null");
                // Runs in the background with no listener; on success it also stores the config
                // and calls AlarmWifiCareReceiver.setAlarm.
                downloadSettings(context, null);
                inProgress = false;
                SdkLogger.logCrashlytics(new Exception("NullDeviceConfig"), context);
                return ListenableWorker.Result.success();
            }

            // CHECK IF WIFI CARE SCAN ENABLED
            if (deviceConfig.getSettings() != null &&
                    deviceConfig.getSettings().getWifiCareScan() != null &&
                    !deviceConfig.getSettings().getWifiCareScan()) {
                // Only an explicit false disables scanning; a missing Settings object or a null
                // flag lets the run continue.
                SdkLogger.logMessage("@ WifiCareWorker::doWork():: SKIP TASK! WifiCareScan == false (disabled)");
                inProgress = false;
                SdkLogger.logCrashlytics(new Exception("DisabledWifiCareScan"), context);
                return ListenableWorker.Result.success();
            }

            // CHECK FOR TEST INTERVAL
            long interval = TimeUnit.MINUTES.toMillis(30);
            long savedInterval = 0;
            long taskFinishedAt = 0;

            // The config value is taken as minutes, so 60 gives 3,600,000 ms; zero, negative or
            // missing values keep the 30-minute default.
            if (deviceConfig.getSettings() != null &&
                    deviceConfig.getSettings().getWifiCareScanFrequency() != null &&
                    deviceConfig.getSettings().getWifiCareScanFrequency() > 0)
                savedInterval = TimeUnit.MINUTES.toMillis(deviceConfig.getSettings().getWifiCareScanFrequency());

            if (savedInterval > 0)
                interval = savedInterval;

            taskFinishedAt = ProbePreferences.getInstance(context).getWifiCareLatestTestTimestamp();
            SdkLogger.logMessage("WifiCareWorker::doWork():: Latest task finished " +
                    (System.currentTimeMillis() - taskFinishedAt) + " ms. ago. Interval: " + interval);

            if (!owner.contentEquals("USER")) {
                // A run is skipped if less than 80% of the interval has passed since the last one;
                // with the 30-minute default that is 24 minutes, so a run 20 minutes after the
                // last is skipped and one 25 minutes after goes ahead.
                if (System.currentTimeMillis() - (interval * 0.8) < taskFinishedAt) {
                    SdkLogger.logMessage("@ WifiCareWorker::doWork():: SKIP TASK! Invalid interval");
                    inProgress = false;
                    return ListenableWorker.Result.success();
                }
            }

            // UPDATE LATEST TASK TIME
            ProbePreferences.getInstance(context).setWifiCareLatestTestTimestamp(System.currentTimeMillis());

            // CHECK IF CURRENT BSSID EXIST IN A BSSIDs LIST
            if (deviceConfig.getBSSIDs() == null || deviceConfig.getBSSIDs().isEmpty()) {
                // The run time was saved just above, so a run that stops here or at the BSSID
                // match still counts toward the next interval check.
                reportStatus("ERROR: BSSID list == null");
                inProgress = false;
                SdkLogger.logCrashlytics(new Exception("NullBIDList"), context);
                return ListenableWorker.Result.success();
            }

            reportStatus("BSSID list -> " + Arrays.toString(deviceConfig.getBSSIDs().toArray()) +
                    " | currBSSID -> " + currentBssid);

            // Matching ignores case, since both sides are upper-cased, and null entries are
            // skipped; the first match ends the loop.
            boolean allowTest = false;
            for (String bssid : deviceConfig.getBSSIDs()) {
                if (bssid != null) {
                    if (bssid.toUpperCase().contentEquals(currentBssid)) {
                        allowTest = true;
                        break;
                    }
                }
            }

            if (!allowTest) {
                reportStatus("ERROR: allowTest == false");
                inProgress = false;
                SdkLogger.logCrashlytics(new Exception("DisallowTest"), context);
                return ListenableWorker.Result.success();
            }

            // RUN WIFI SCANNER
            try {
                WifiManager manager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                // startScan's result is not checked; whatever getScanResults returns after the
                // wait is used, even if it is older data.
                manager.startScan();

                final long started = System.currentTimeMillis();
                final long timeout = 5000;

                reportStatus("Scanning Wifi networks...");
                // A fixed wait of about five seconds in one-second steps, with no early exit when
                // the scan completes.
                while (System.currentTimeMillis() < (started + timeout)) {
                    CommonUtils.sleep(1000);
                    SdkLogger.logMessage("WifiCareWorker::doWork::Scanning Wifi networks...");
                }

                // Replaced with an empty array before filling, so if conversion throws partway
                // through, the entries added so far are kept.
                wifiScanResults = new JSONArray();
                if (!manager.getScanResults().isEmpty()) {
                    for (ScanResult info : manager.getScanResults()) {
                        // Each ScanResult is turned into JSON by Gson from its fields, then parsed
                        // into an org.json object for the array.
                        final JSONObject jsonObject = new JSONObject(gson.toJson(info));
                        wifiScanResults.put(jsonObject);
                    }
                }
            } catch (Exception ex) {
                SdkLogger.logThrowable(ex);
                SdkLogger.logCrashlytics(ex, getApplicationContext());
            }

            // START SPEED TEST
            reportStatus("Wifi Speed test in progress...");
            // startAsync returns at once; the result arrives through the listener methods on this
            // instance.
            WifiSpeedTest test = new WifiSpeedTest();
            test.setListener(this);
            test.startAsync(getApplicationContext());

            final long started = System.currentTimeMillis();
            final long timeout = 120000;

            // Waits up to 120,000 ms, checking every second, and stops sooner once a callback sets
            // speedTestDone; on timeout speedTestResult stays null.
            while (System.currentTimeMillis() < (started + timeout) && !speedTestDone) {
                Thread.sleep(1000);
                SdkLogger.logMessage("WifiCareWorker::doWork::Speed test in progress...");
            }
        } catch (InterruptedException interruptedException) {
            // Ignore...
        } catch (Exception ex) {
            // Errors from the scan or speed test steps are only logged; control still falls
            // through to build and send whatever was collected.
            SdkLogger.logThrowable(ex);
            SdkLogger.logCrashlytics(ex, getApplicationContext());
        }

        // SEND THE RESULT
        GsonBuilder builder = new GsonBuilder();
        // serializeNulls keeps null fields of the speed test result as explicit JSON nulls instead
        // of leaving them out.
        builder.serializeNulls();
        Gson gson = builder.create();

        JSONObject resultJson = new JSONObject();
        try {

            resultJson.put("osType", "android");
            resultJson.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            resultJson.put("deviceOS", Build.VERSION.RELEASE);
            resultJson.put("appVersion", ProbeCommandsManager.getAppVersion(context));

            // wifiNetwork is only added when the scan produced at least one network.
            if (wifiScanResults != null && wifiScanResults.length() > 0)
                resultJson.put("wifiNetwork", wifiScanResults);

            if (speedTestResult != null) {
                String json = gson.toJson(speedTestResult);
                resultJson.put("wifiTestResult", new JSONObject(json));
            }
        } catch (JSONException ex) {
            SdkLogger.logThrowable(ex);
        }

        JSONObject body = new JSONObject();
        try {
            body.put("AppID", ProbeCommandsManager.getAppPackageName(context));
            body.put("UniqueID", CommonUtils.getUniqueId(context));
            body.put("AppVersion", ProbeCommandsManager.getAppVersion(context));
            // ResultJSON holds the compressed form of the result object, while the other body
            // fields stay plain.
            body.put("ResultJSON", NetworkUtils.compress(resultJson.toString()));
        } catch (JSONException ex) {
            SdkLogger.logThrowable(ex);
        }

        // Blocks until the post completes; on failure the body is stored as BackupData rather than
        // retried here.
        sendResult(getApplicationContext(), body.toString());
        inProgress = false;
        return ListenableWorker.Result.success();
    }

    @Override
    public void onPingFinished(int ping) {
    }

    @Override
    public void onPingStarted() {
    }

    @Override
    public void onTestFatalError(WifiSpeedTestError error) {
        // No result is stored, so the run ends its wait and sends its data without wifiTestResult.
        speedTestDone = true;
    }

    @Override
    public void onTestFinished(WifiSpeedTestResult result) {
        // The result is set before the flag, so the polling loop sees it when it notices the test
        // has finished.
        speedTestResult = result;
        speedTestDone = true;
    }

    @Override
    public void onTestInterrupted(WifiSpeedTestError error) {
        speedTestDone = true;
    }

    @Override
    public void onTestProgress(int percent, double instantSpeed, double averageSpeed) {
    }

    @Override
    public void onTestStarted() {
    }

    @Override
    public void onTestWarning(WifiSpeedTestError error) {
    }

    /**
     * The listener gets a code for each outcome: 0 on a network failure, the HTTP code (or 1 for a
     * null response) when it is not 200, 404 when the body's status says so, 2 if handling the
     * response throws, 3 if the request can't be started, and 200 with the settings on success.
     */
    public static void downloadSettings(final Context context, final IWifiCareDownloadUserSettings listener) {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("customerDeviceID", CommonUtils.getUniqueId(context));

            String url = "https://api.example/Customer/GetWifiScanCustomerDeviceConfig";
            HttpClientHelper.getAsync(url, map, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    try {
                        SdkLogger.logThrowable(e);
                        if (listener != null)
                            listener.wifiCareDownloadSettings(null, 0);
                    } catch (Exception ex) {
                        SdkLogger.logThrowable(ex);
                        SdkLogger.logCrashlytics(ex, context);
                    }
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    try {
                        if (response == null || response.code() != HttpURLConnection.HTTP_OK) {
                            // Checks for a null response even though the client callback passes
                            // one, and reports 1 when it is missing.
                            int code = response != null ? response.code() : 1;
                            SdkLogger.logMessage("@ WifiCareWorker::downloadSettingsFromTheServer():: "
                                    + "GET_WIFI_SCAN_CUSTOMER_DEVICE_CONFIG null? code -> " + code);

                            if (listener != null)
                                listener.wifiCareDownloadSettings(null, code);
                            SdkLogger.logCrashlytics(new Exception("DeviceConfigDlError"), context);
                            return;
                        }

                        Gson gson = new Gson();
                        String json = response.body().string();
                        SdkLogger.logMessage("WifiCareWorker::downloadSettingsFromTheServer():" +
                                " response -> " + json);

                        DeviceConfig deviceConfig = gson.fromJson(json, DeviceConfig.class);

                        // A 200 response can still carry status 404 in its body; that case is
                        // treated as "no config" and nothing is stored.
                        if (deviceConfig.getStatus() != null && deviceConfig.getStatus() == 404) {
                            if (listener != null)
                                listener.wifiCareDownloadSettings(null, 404);

                            SdkLogger.logCrashlytics(new Exception("DeviceConfigDlError2"), context);
                            return;
                        }

                        // The timestamp is set on download, and doWork measures the 12-hour age
                        // against it.
                        deviceConfig.setTimestamp(System.currentTimeMillis());
                        ProbePreferences.getInstance(context).setWifiCareDeviceConfig(gson.toJson(deviceConfig));
                        // Scheduling is renewed after each successful download, so a change to the
                        // settings takes effect in the alarm setup.
                        AlarmWifiCareReceiver.setAlarm(context);

                        if (listener != null)
                            listener.wifiCareDownloadSettings(deviceConfig.getSettings(), 200);
                    } catch (Exception ex) {
                        SdkLogger.logThrowable(ex);
                        SdkLogger.logCrashlytics(ex, context);
                        if (listener != null)
                            listener.wifiCareDownloadSettings(null, 2);
                    }
                }
            });
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
            SdkLogger.logCrashlytics(ex, context);
            if (listener != null)
                listener.wifiCareDownloadSettings(null, 3);
        }
    }

    /**
     * Posts rawJson as the request body; its compressed form is only written to the log.
     */
    private void sendResult(Context context, String rawJson) {
        String result = NetworkUtils.compress(rawJson);
        SdkLogger.logMessage("WifiCareWorker::sendResult: RESULT -> " + result);

        Response response = null;
        try {
            String postUrl = "https://api.example/Users.svc/json/InsertWifiScanResults";
            // Exceptions here leave response null, which sends control into the backup branch
            // below.
            response = HttpClientHelper.postSync(postUrl, rawJson);
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
            SdkLogger.logCrashlytics(ex, context);
        }

        if (response == null || response.code() != HttpURLConnection.HTTP_OK) {
            try {
                reportStatus("ERROR: Sending result failed. BACKUP!");
                SdkLogger.logMessage("! WifiCareWorker::sendResult:BACKUP! -> "
                        + NetworkUtils.compress(rawJson));

                // Stores the uncompressed body with the "wifiCare" type and the current time so it
                // can be sent again later through sendBackupResult.
                BackupData backup = new BackupData();
                backup.timestamp = System.currentTimeMillis();
                backup.type = "wifiCare";
                backup.data = rawJson;

                // A database is built on each failure and is not closed in this method.
                AppDatabase db = AppDatabase.buildDatabase(context);
                db.backupDataDao().insert(backup);
            } catch (Exception ex) {
                SdkLogger.logThrowable(ex);
                SdkLogger.logCrashlytics(ex, context);
            }

        } else {
            try {
                reportStatus("Sending result: response.code() == 200");
                String json = response.body().string();
                SdkLogger.logMessage("WifiCareWorker::sendResult: SENT (200) -> " + json);
            } catch (Exception ex) {
                SdkLogger.logThrowable(ex);
                SdkLogger.logCrashlytics(ex, context);
            }
        }
    }

    /**
     * Posts stored backup data to the same endpoint as sendResult and stores nothing new; callers
     * can use the returned flag to decide whether to keep the backup.
     */
    public static boolean sendBackupResult(String rawJson) {
        String result = NetworkUtils.compress(rawJson);
        SdkLogger.logMessage("WifiCareWorker::sendBackupResult: RESULT -> " + result);

        Response response = null;
        try {
            String postUrl = "https://api.example/Users.svc/json/InsertWifiScanResults";
            response = HttpClientHelper.postSync(postUrl, rawJson);
        } catch (Exception ex) {
            SdkLogger.logThrowable(ex);
            SdkLogger.logException(ex);
        }

        // True only for an HTTP 200; a thrown exception or a null response gives false.
        boolean status = response != null && response.code() == HttpURLConnection.HTTP_OK;
        SdkLogger.logMessage("WifiCareWorker::sendBackupResult: STATUS -> " + status);
        return status;
    }
}
