/*
 * Runs one measurement session that is keyed by a six-character scan code and uploads the results.
 * onCreate checks the code and sets the SDK listeners. It then starts the internet speed test,
 * registers the agent and starts a 300000 ms timer. The tests run as a chain of callbacks: a
 * finished speed test starts the Wi-Fi test; a finished Wi-Fi test fetches the nearby networks,
 * posts an interim report and runs the device scan; the first scan reply with the marker calls
 * submitResults. Failure paths call sendErrorReport and then finish(). The flags testCanceled,
 * timeoutReached and isActivityVisible decide which report goes out and how the outcome is shown.
 * Progress and result notifications share id 65565.
 */
package com.bradania.wifiscan.Activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.engine.status.AgentManager;
import app.data.store.PreferenceStore;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.Helpers.HttpClientHelper;
import com.bradania.android.sdk.probe.NetworkUtils;
import com.bradania.android.sdk.util.SdkLogger;
import app.wifi.WifiScanThread;
import app.strings.StringDecoder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.wifiscan.Model.ExWifiInfo;
import com.bradania.wifiscan.Model.ResponseStatus;
import com.bradania.wifiscan.Model.StatusCode;
import com.bradania.wifiscan.Model.TestError;
import com.bradania.wifiscan.Model.WifiConfig;
import com.bradania.wifiscan.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * scanCode and wifiConfig are static, and this class only assigns them in their initializers.
 * Whatever values they hold when onCreate runs decide whether the session starts and which server
 * the internet test uses.
 */
public class TestActivity extends AppCompatActivity {
    static {
        StringDecoder.decodeString(174);
    }

    /**
     * Must be exactly six characters when onCreate runs. Each character fills one code view. The
     * whole value is passed to SdkLogger.init, sent in every payload and added to the Crashlytics
     * messages.
     */
    public static String scanCode = StringDecoder.decodeString(176);

    /**
     * When it has both an upload and a download URL, startSpeedTest builds the test server from it
     * and skips the configuration request.
     */
    public static  WifiConfig wifiConfig = null;
    private TextView statusTextView;
    private TextView codeTextView1;
    private TextView codeTextView2;
    private TextView codeTextView3;
    private TextView codeTextView4;
    private TextView codeTextView5;
    private TextView codeTextView6;
    /**
     * Set by fetchScanResults after the Wi-Fi test. While it is null, the reports leave out the
     * network list instead of failing.
     */
    private List<ExWifiInfo> wifiInfoList = null;
    /**
     * runDeviceScan stores a scan reply only while this isEmpty(), and submitResultsWithStatus
     * treats an empty value as a missing scan. The first stored reply therefore blocks all later
     * ones.
     */
    private String deviceScanResult = StringDecoder.decodeString(57);
    /**
     * Replaced by the status text from requestStatus. When it is not empty,
     * submitResultsWithStatus parses it with new JSONObject, so it has to be JSON object text.
     */
    private String agentStatus = StringDecoder.decodeString(58);
    /**
     * Set only by onBackPressed. Both interrupt callbacks check it so they skip their own error
     * report, and the success path checks it so it posts no background notification after a
     * cancel.
     */
    private boolean testCanceled = false;
    /**
     * Kept in step with onResume and onPause. On a successful upload it decides between opening
     * ResultsActivity and posting a notification.
     */
    private boolean isActivityVisible = false;
    /**
     * Set on the UI thread when the timer fires. From then on, sendErrorReport returns early, so
     * the timeout submission stays the only report.
     */
    private boolean timeoutReached = false;
    /**
     * Allows runDeviceScan one retry on the matched agent error. It is never reset, so a second
     * match in the same activity goes down the error branch.
     */
    private boolean agentRestartAttempted = false;
    /**
     * Only one timer exists at a time: startTimeout interrupts any earlier thread, and
     * cancelTimeout interrupts the thread and sets this to null.
     */
    private Thread timeoutThread;

    // Notification vars
    private static String notificationChannelId = StringDecoder.decodeString(175);
    /**
     * These status texts are static and are overwritten with string resources in onCreate before
     * any stage starts. The values from the initializers never reach showStatus.
     */
    private static  String pingInternetStatus = StringDecoder.decodeString(177);
    private static  String internetDownloadStatus = StringDecoder.decodeString(178);
    private static String internetUploadStatus = StringDecoder.decodeString(179);
    private static String pingWifiStatus = StringDecoder.decodeString(180);
    private static String wifiThroughputStatus = StringDecoder.decodeString(181);
    private static String deviceScanStatus = StringDecoder.decodeString(182);

    /**
     * Posts to the UI thread, so it can be called from SDK listeners and HTTP callbacks. The label
     * and the ongoing notification always get the same text together.
     */
    private void showStatus(String status){
        runOnUiThread(() -> {
            statusTextView.setText(status);
            showProgressNotification(status);
        });
    }


    /**
     * Registers the agent only if it isn't ready yet. A successful registration goes on to
     * sendAgentCode. A failed one is only logged, and it shows up later as an error from
     * requestStatus in runDeviceScan or as the timeout.
     */
    private void startDeviceScan(){
        AgentManager agentManager = AgentManager.getInstance();
        if (agentManager.isReady()){
            SdkLogger.logMessage(StringDecoder.decodeString(149));
            return;
        }
        SdkLogger.logMessage(StringDecoder.decodeString(150));
        agentManager.register(this, (agentStatusCode, cause) -> {
            if (cause == null){
                SdkLogger.logMessage(StringDecoder.decodeString(169) + agentStatusCode);
                sendAgentCode(agentManager);
            } else {
                SdkLogger.logThrowableWithMessage(cause, StringDecoder.decodeString(170));
                SdkLogger.logCrashlytics(cause, this);
            }
        });
    }

    /**
     * Called before every notify. Creating a channel with an id that already exists only updates
     * that channel, so calling this again is harmless. The id and the visible name are the same
     * value: onCreate sets it to the app name.
     */
    private void createNotificationChannel() {
        // Notification channel is only needed for API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    notificationChannelId,
                    notificationChannelId,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Runs from onDestroy. If the agent is ready, it is released first and then unregistered. If
     * the agent never became ready, nothing is done.
     */
    private void stopDeviceScan(){
        AgentManager agentManager = AgentManager.getInstance();
        if (!agentManager.isReady()){
            SdkLogger.logMessage(StringDecoder.decodeString(152));
            return;
        }

        SdkLogger.logMessage(StringDecoder.decodeString(153));
        agentManager.release();
        SdkLogger.logMessage(StringDecoder.decodeString(154));
        agentManager.unregister((agentStatusCode, cause) -> {
            if (cause == null){
                SdkLogger.logMessage(StringDecoder.decodeString(165));
            } else {
                SdkLogger.logThrowableWithMessage(cause, StringDecoder.decodeString(166));
            }
        });
    }

    /**
     * The interrupt makes Thread.sleep in the timer thread throw, so the timeout branch is skipped
     * and the exception is only logged. The field is cleared so a later call does nothing.
     */
    private void cancelTimeout(){
        if (timeoutThread != null){
            timeoutThread.interrupt();
            timeoutThread = null;
        }
    }

    /**
     * Runs after the Wi-Fi test finishes. The list is stored even when an error is reported, so it
     * may be null. The interim report is then posted, and the device scan starts on the UI thread.
     */
    private void fetchScanResults() {
        // The callback may run on the scanning thread. For that reason the device scan, which
        // touches views, is posted with runOnUiThread.
        WifiScanThread fetchWifisThread = new WifiScanThread(this, (exWifiInfoList, error) -> {
            if (error != null){
                SdkLogger.logThrowable(error);
            }
            wifiInfoList = exWifiInfoList;
            sendDeviceResults();
            runOnUiThread(this::runDeviceScan);
        });
        fetchWifisThread.start();
    }

    /**
     * Chooses the server in a fixed order: the static wifiConfig, then a configuration fetched
     * over HTTP, then the SDK default. Every failure on the fetch path falls back to the default
     * server, so some internet test always starts.
     */
    private void startSpeedTest() {
        if (wifiConfig != null && wifiConfig.getUploadUrl() != null && wifiConfig.getDownloadUrl() != null){
            Server server = new Server();
            server.Location = server.new Location();
            server.Location.Country = wifiConfig.getCountry();
            server.Location.CountryCode = wifiConfig.getCountryCode();
            server.Location.City = wifiConfig.getCity();
            server.CustomDownloadURL = wifiConfig.getDownloadUrl();
            server.CustomUploadURL = wifiConfig.getUploadUrl();
            // Domain is the host part of the download URL. If that URL is malformed, Domain stays
            // unset and the test still starts with this custom server.
            server.Id = 0;
            try {
                URL downloadURL = new URL(server.CustomDownloadURL);
                server.Domain = downloadURL.getHost();
            } catch (MalformedURLException e) {
                SdkLogger.logThrowable(e);
            }

            SdkLogger.logMessage(StringDecoder.decodeString(61));
            BradaniaSDK.SpeedTest.startTest(this, server); // start test with custom server
            return;
        }

        // Get custom server before testing
        HttpClientHelper.getAsync(StringDecoder.decodeString(62), null, new Callback() {
            // On a network failure the SDK test starts with its own server choice.
            @Override
            public void onFailure(Call call, IOException e) {
                SdkLogger.logThrowable(e);
                BradaniaSDK.SpeedTest.startTest(TestActivity.this); // Start test with default server
            }

            @Override
            public void onResponse(Call call, Response response) {
                try{
                    // A reply other than 200 also falls back to the default server. The body is
                    // not read.
                    if (response.code() != HttpURLConnection.HTTP_OK){
                        SdkLogger.logMessage(StringDecoder.decodeString(0));
                        BradaniaSDK.SpeedTest.startTest(TestActivity.this);
                        return;
                    }
                    // response.body() could be null. The NullPointerException that would follow is
                    // caught below, and that path starts the default test.
                    String json = response.body().string(); // Get response json
                    SdkLogger.logMessage(StringDecoder.decodeString(1) + json);


                    // serverJson is only logged. The configuration is read by a separate lookup in
                    // the same response. A missing key throws JSONException, which leads to the
                    // default server.
                    String serverJson = new JSONObject(json).getString(StringDecoder.decodeString(2));
                    SdkLogger.logMessage(serverJson);
                    Gson gson = new Gson();
                    WifiConfig serverConfig = gson.fromJson(new JSONObject(json).getString(StringDecoder.decodeString(3)), WifiConfig.class);

                    // Needs the same two URLs as the check on the static wifiConfig. A
                    // configuration without either one uses the default server.
                    if (serverConfig == null || serverConfig.getDownloadUrl() == null || serverConfig.getUploadUrl() == null){
                        SdkLogger.logMessage(StringDecoder.decodeString(4));
                        BradaniaSDK.SpeedTest.startTest(TestActivity.this); // Start test with default server
                        return;
                    }
                    Server customServer = new Server();
                    customServer.Location = customServer.new Location();
                    customServer.Location.Country = serverConfig.getCountry();
                    customServer.Location.CountryCode = serverConfig.getCountryCode();
                    customServer.Location.City = serverConfig.getCity();
                    customServer.CustomDownloadURL = serverConfig.getDownloadUrl();
                    customServer.CustomUploadURL = serverConfig.getUploadUrl();
                    customServer.Id = 0;
                    try {
                        // Same host extraction as for the static config. A malformed URL leaves
                        // Domain unset but the custom server is still used.
                        URL downloadURL = new URL(customServer.CustomDownloadURL);
                        customServer.Domain = downloadURL.getHost();
                    } catch (MalformedURLException e) {
                        SdkLogger.logThrowable(e);
                    }

                    BradaniaSDK.SpeedTest.startTest(TestActivity.this, customServer); // start test with custom server


                } catch (Exception e) {
                    // Catches a null body, bad JSON and Gson errors. It also catches an exception
                    // thrown by the custom startTest call. In each case the test starts again with
                    // the default server.
                    SdkLogger.logThrowable(e);
                    BradaniaSDK.SpeedTest.startTest(TestActivity.this); // Start test with default server
                }
            }
        });
    }

    /**
     * Removes the notification with id 65565. The progress and result notifications share that id,
     * so this also removes a result notification that is showing.
     */
    private void cancelNotification(){
        // Cancel progress notification
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
            // The id must stay equal to the ids in showProgressNotification and
            // showResultNotification, or the progress entry would not be removed.
            manager.cancel(65565);
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, getApplicationContext());
        }
    }

    /**
     * Posts an interim PRE_RESULT report before the device scan runs. It carries the speed result,
     * the Wi-Fi result and the network list, but no agent data. A missing result lowers the status
     * as in submitResultsWithStatus, and the internet case wins when both are missing.
     */
    private void sendDeviceResults(){
        SdkLogger.logMessage(StringDecoder.decodeString(120));
        SpeedTestResult speedTestResult = speedTestCallback.getSpeedResult();
        WifiSpeedTestResult wifiSpeedTestResult = wifiTestCallback.getWifiResult();
        // PRE_RESULT stays unless a result is missing or JSON building fails. For example, a null
        // speed result gives ERROR_INTERNET_TEST even when the Wi-Fi result is present.
        int status = StatusCode.PRE_RESULT;

        if (speedTestResult == null){
            status = StatusCode.ERROR_INTERNET_TEST;
            TestError.AGENT_ERROR = StringDecoder.decodeString(121);
            TestError.appendDevError(StringDecoder.decodeString(122));
        } else if (wifiSpeedTestResult == null){
            status = StatusCode.ERROR_WIFI_TEST;
            TestError.AGENT_ERROR = StringDecoder.decodeString(123);
            TestError.appendDevError(StringDecoder.decodeString(124));
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        // With serializeNulls, null fields of the result objects appear as JSON null instead of
        // being left out, so the receiver sees every field.
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        JSONObject json = new JSONObject();

        try{
            // Add additional information
            json.put(StringDecoder.decodeString(125), TestError.toJsonObject());
            if (wifiInfoList != null){
                String wifis = gson.toJson(wifiInfoList);
                json.put(StringDecoder.decodeString(126), new JSONArray(wifis));
            }
            json.put(StringDecoder.decodeString(127), StringDecoder.decodeString(128));
            // The device string is the manufacturer, a separator and the model, taken from
            // android.os.Build.
            json.put(StringDecoder.decodeString(129), Build.MANUFACTURER + StringDecoder.decodeString(130) + Build.MODEL);
            json.put(StringDecoder.decodeString(131), Build.VERSION.RELEASE);
            json.put(StringDecoder.decodeString(132), StringDecoder.decodeString(133));

            // Add main test results
            if (speedTestResult != null){
                String jsonSpeed = gson.toJson(speedTestResult);
                json.put(StringDecoder.decodeString(134), new JSONObject(jsonSpeed));
            }
            if (wifiSpeedTestResult != null){
                String wifiSpeed = gson.toJson(wifiSpeedTestResult);
                json.put(StringDecoder.decodeString(135), new JSONObject(wifiSpeed));
            }
        } catch (JSONException error) {
            SdkLogger.logThrowable(error);
            TestError.AGENT_ERROR = StringDecoder.decodeString(136);
            TestError.appendDevError(StringDecoder.decodeString(137) + error.getMessage());
            // A JSON error replaces any earlier status with ERROR_FATAL. The fields added before
            // the error stay in json and are still sent.
            status = StatusCode.ERROR_FATAL;
        }
        // Clean errors
        TestError.clean();

        // The inner json already holds the TestError object here, because it was added before the
        // clean call above.
        JSONObject sendJson = new JSONObject();
        try{
            sendJson.put(StringDecoder.decodeString(138), StringDecoder.decodeString(139));
            sendJson.put(StringDecoder.decodeString(140), CommonUtils.getUniqueId(this));
            sendJson.put(StringDecoder.decodeString(141), StringDecoder.decodeString(142));
            sendJson.put(StringDecoder.decodeString(143), scanCode);
            // The whole inner result is compressed into one string field. The status is sent as
            // its decimal string.
            String testRes = NetworkUtils.compress(json.toString());
            sendJson.put(StringDecoder.decodeString(144), testRes);
            sendJson.put(StringDecoder.decodeString(145), String.valueOf(status));
        } catch (JSONException e) {
            SdkLogger.logThrowable(e);
        }

        String payload = sendJson.toString();
        SdkLogger.logMessage(StringDecoder.decodeString(146) + payload);

        // A failed post is only logged and reported. The device scan goes ahead either way,
        // because fetchScanResults schedules it separately from this request.
        HttpClientHelper.postAsync(StringDecoder.decodeString(147), payload, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SdkLogger.logThrowable(e);
                SdkLogger.logCrashlytics(e, TestActivity.this);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() != HttpURLConnection.HTTP_OK){
                        // A reply other than 200 is reported to Crashlytics with the scan code.
                        // The session continues.
                        runOnUiThread(() -> {
                            SdkLogger.logMessage(StringDecoder.decodeString(15) + response.code());
                            Exception sendError = new Exception(StringDecoder.decodeString(16) + scanCode);
                            SdkLogger.logCrashlytics(sendError, TestActivity.this);
                        });
                        return;
                    }
                    String json = response.body().string();
                    SdkLogger.logMessage(StringDecoder.decodeString(14) + json);
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, TestActivity.this);
                }
            }
        });

    }

    /**
     * Uses the application context, so a toast made just before finish() still appears.
     */
    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns at once when the activity is finishing, so the callers call it before finish().
     * Tapping the notification opens IntroActivity in a new task after clearing the old one.
     */
    private void showResultNotification(String status){
        // Show result notification
        try {
            if (isFinishing()){
                return;
            }

            // The channel must exist before notify on API 26 and up, or the notification is not
            // shown.
            createNotificationChannel();

            Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int requestCode = 0;
            // From API 31, a PendingIntent must state whether it is mutable. This intent carries
            // no extras, so request code 0 and FLAG_IMMUTABLE are enough.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
            // The title is the status, a separator and scanCode, so the user can link the
            // notification to the code that was on screen.
            String notificationMessage = status + StringDecoder.decodeString(148) + scanCode;

            // Plays the default notification sound directly, on top of the defaults that
            // DEFAULT_ALL applies below.
            Uri uriNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uriNotification);
            ringtone.play();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId);
            builder.setSmallIcon(R.drawable.ic_app_notification);
            builder.setContentTitle(notificationMessage);
            builder.setContentIntent(pendingIntent);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);

            // Uses the same id as the progress notification, so the result replaces the progress
            // entry instead of adding a second one.
            int id = 65565;
            notificationManager.notify(id, builder.build());
        } catch (Exception e){
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, getApplicationContext());
        }
    }

    /**
     * Posted for each stage change through showStatus. Exceptions are caught so a notification
     * problem never stops the test.
     */
    private void showProgressNotification(String status){
        try {
            createNotificationChannel();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId);
            builder.setContentTitle(getString(R.string.test_header));
            builder.setContentText(status);
            builder.setSmallIcon(R.drawable.ic_app_notification);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Indeterminate mode ignores the 100 and 0 values and shows a running bar only.
            builder.setProgress(100,0,true); // indeterminate

            int id = 65565;
            notificationManager.notify(id, builder.build());
        } catch (Exception e){
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, getApplicationContext());
        }
    }

    /**
     * Asks the agent for its status and, on success, starts the scan. An error whose message
     * contains the marker gets one retry: the code is sent again if the agent is ready, otherwise
     * the agent is registered again, and this method runs again after 3000 ms. Any other error
     * reports ERROR_BAD_FING_RESULTS and closes the screen.
     */
    private void runDeviceScan(){
        AgentManager agentManager = AgentManager.getInstance();
        showStatus(deviceScanStatus);

        agentManager.requestStatus((connectionStatus, error) -> {
            SdkLogger.logMessage(StringDecoder.decodeString(155) + connectionStatus);
            // Retry once on this error; a repeated error is reported below
            if (error != null && error.getMessage() != null && error.getMessage().contains(StringDecoder.decodeString(156)) && !agentRestartAttempted){
                SdkLogger.logMessage(StringDecoder.decodeString(157));
                if (agentManager.isReady()){
                    sendAgentCode(agentManager);
                } else {
                    startDeviceScan(); // Register agent
                }
                // The flag is set before the delayed call runs, so the retry cannot take this
                // branch again.
                agentRestartAttempted = true; // Set flag to prevent next time run
                // Posting through statusTextView runs the retry on the UI thread 3000 ms later.
                // The try/catch keeps an exception from reaching the looper.
                statusTextView.postDelayed(() -> {
                    try {
                        runDeviceScan();
                    } catch (Exception e){
                        SdkLogger.logThrowable(e);
                    }
                }, 3000);
                return;
            }
            else if (error != null){
                SdkLogger.logThrowable(error);
                TestError.AGENT_ERROR = StringDecoder.decodeString(158);
                TestError.appendDevError(error, StringDecoder.decodeString(159) + error.getMessage());
                sendErrorReport(StatusCode.ERROR_BAD_FING_RESULTS);
                showToast(getString(R.string.testActivity_localDeviceScanError));
                // finish() leads to onDestroy, which releases the agent and stops the timer.
                finish();
                return;
            }
            // Stored as it arrives. submitResultsWithStatus later parses it as a JSON object, and
            // on a completed run a parse failure turns the status into ERROR_FATAL.
            agentStatus = connectionStatus;
            // The reply callback can run more than once for one scan. A scan error on any call
            // ends the session.
            agentManager.startScan(null, (json, scanError) -> {
                SdkLogger.logMessage(StringDecoder.decodeString(160) + json);
                if (scanError != null){
                    SdkLogger.logThrowable(scanError);
                    TestError.AGENT_ERROR = StringDecoder.decodeString(161);
                    TestError.appendDevError(scanError, StringDecoder.decodeString(162) + scanError.getMessage());
                    // Uses the same status and toast as the requestStatus error branch, so the
                    // user sees one message for both agent failures.
                    sendErrorReport(StatusCode.ERROR_BAD_FING_RESULTS);
                    showToast(getString(R.string.testActivity_localDeviceScanError));
                    finish();
                    return;
                }
                // Replies without the marker are only logged; the session waits for one that has
                // it, or for the timeout. Only the first reply with it submits.
                if (json != null && json.contains(StringDecoder.decodeString(163)) && deviceScanResult.isEmpty()){
                    // Storing the reply makes deviceScanResult non-empty, so the isEmpty check
                    // blocks later marked replies from submitting again.
                    deviceScanResult = json;
                    SdkLogger.logMessage(StringDecoder.decodeString(164));
                    submitResults();
                }
            });
        });
    }

    /**
     * Limits the session to 300000 ms, which is five minutes. When the timer fires and the
     * activity isn't finishing, it sets timeoutReached and submits whatever results exist with
     * ERROR_TIMEOUT.
     */
    private void startTimeout(){
        if (timeoutThread != null){
            timeoutThread.interrupt();
        }
        timeoutThread = new Thread(() -> {
            try{
                Thread.sleep(300000);
                SdkLogger.logMessage(StringDecoder.decodeString(171));
                runOnUiThread(() -> {
                    // The check runs on the UI thread, so a finish() from another path that came
                    // first cannot race with it.
                    if (!isFinishing()) {
                        timeoutReached = true; //Set flag to true so don't send test error
                        showToast(getString(R.string.testActivity_testTimeout));
                        TestError.AGENT_ERROR = StringDecoder.decodeString(172);
                        TestError.appendDevError(StringDecoder.decodeString(173));
                        // ERROR_TIMEOUT is not COMPLETED, so submitResultsWithStatus doesn't check
                        // for missing data, and the timeout entry stays in TestError.
                        submitResultsWithStatus(StatusCode.ERROR_TIMEOUT);
                    }
                });
            } catch (Exception e){
                SdkLogger.logThrowable(e);
            }
        });
        timeoutThread.start();
    }

    /**
     * Sends the code to the agent. Callback errors and thrown exceptions are only logged and never
     * end the session.
     */
    private void sendAgentCode(AgentManager agentManager) {
        try {
            agentManager.sendCode(StringDecoder.decodeString(151), null, (code, cause) -> {
                if (cause == null){
                    SdkLogger.logMessage(StringDecoder.decodeString(167) + code);
                } else {
                    SdkLogger.logMessage(StringDecoder.decodeString(168));
                    SdkLogger.logThrowable(cause);
                    SdkLogger.logCrashlytics(cause, this);
                }
            });
        } catch (Exception e){
            SdkLogger.logThrowable(e);
        }
    }

    /**
     * Listener for the internet test. It keeps the final result and starts the Wi-Fi test from
     * onTestFinished. Progress callbacks only log. The status text changes only when ping,
     * download or upload starts.
     */
    class SpeedTestCallback implements SpeedTestListener {
        /**
         * Counts onFetchServerFailed calls. The counter is compared before it is increased.
         */
        int fetchFailures = 0;
        SpeedTestResult speedResult;

        public SpeedTestResult getSpeedResult() {
            return speedResult;
        }

        @Override
        public void onPingStarted() {
            showStatus(pingInternetStatus);
            SdkLogger.logMessage(StringDecoder.decodeString(23));
        }

        @Override
        public void onPingFinished(int ping) {
            SdkLogger.logMessage(StringDecoder.decodeString(24));
        }

        @Override
        public void onDownloadTestStarted() {
            SdkLogger.logMessage(StringDecoder.decodeString(25));
            showStatus(internetDownloadStatus);
        }

        @Override
        public void onDownloadTestProgress(int percent, double speed, double time) {
            SdkLogger.logMessage(StringDecoder.decodeString(26) + percent + StringDecoder.decodeString(27) + speed);
        }

        @Override
        public void onDownloadTestFinished(double result) {
            SdkLogger.logMessage(StringDecoder.decodeString(28));
        }

        @Override
        public void onUploadTestStarted() {
            SdkLogger.logMessage(StringDecoder.decodeString(29));
            showStatus(internetUploadStatus);
        }

        @Override
        public void onUploadTestProgress(int percent, double speed, double time) {
            SdkLogger.logMessage(StringDecoder.decodeString(30) + percent + StringDecoder.decodeString(31) + speed);
        }

        @Override
        public void onUploadTestFinished(double result) {
            SdkLogger.logMessage(StringDecoder.decodeString(32));
        }

        @Override
        public void onTestWarning(String message) {
            SdkLogger.logMessage(StringDecoder.decodeString(33) + message);
        }

        @Override
        public void onTestFatalError(String error) {
            // Fatal errors end the session: the error is recorded, an ERROR_INTERNET_TEST report
            // is sent and the screen closes. The device scan never starts on this path, because it
            // is chained after the Wi-Fi test.
            SdkLogger.logMessage(StringDecoder.decodeString(34)  + error);
            TestError.AGENT_ERROR = StringDecoder.decodeString(35) + error + StringDecoder.decodeString(36);
            TestError.appendDevError(StringDecoder.decodeString(37) + error);
            sendErrorReport(StatusCode.ERROR_INTERNET_TEST);
            showToast(getString(R.string.testActivity_internetTestCanceled));
            finish();
        }

        @Override
        public void onTestStarted() {
            SdkLogger.logMessage(StringDecoder.decodeString(17));
        }

        @Override
        public void onTestFinished(SpeedTestResult speedTestResult) {
            SdkLogger.logMessage(StringDecoder.decodeString(22));
            // Start Wifi Test
            speedResult = speedTestResult;
            BradaniaSDK.WifiSpeedTest.startTest(TestActivity.this);
        }

        @Override
        public void onTestInterrupted(String message) {
            // After a back press, onBackPressed sends its own ERROR_CANCELED_BY_USER report, so no
            // second report is sent here.
            if (testCanceled){ // test was canceled by the user
                return;
            }
            SdkLogger.logMessage(StringDecoder.decodeString(38) + message);
            TestError.AGENT_ERROR = StringDecoder.decodeString(39) + message + StringDecoder.decodeString(40);
            TestError.appendDevError(StringDecoder.decodeString(41) + message);
            sendErrorReport(StatusCode.ERROR_INTERNET_TEST);
            showToast(getString(R.string.testActivity_internetTestInterrupted));
            finish();
        }

        @Override
        public void onFetchServerFailed() {
            SdkLogger.logMessage(StringDecoder.decodeString(18));

            // The count before each failure is 0, 1, 2 and then 3. The first three failures
            // restart the test, and the fourth sends ERROR_INTERNET_TEST and closes the screen.
            if (fetchFailures >= 3) {
                TestError.AGENT_ERROR = StringDecoder.decodeString(19);
                TestError.appendDevError(StringDecoder.decodeString(20));
                sendErrorReport(StatusCode.ERROR_INTERNET_TEST);
                showToast(getString(R.string.testActivity_internetTestCanceled));
                finish();
            }
            else {
                BradaniaSDK.SpeedTest.startTest(TestActivity.this);
            }

            fetchFailures ++;
        }

        @Override
        public void onFindingBestServerStarted() {
            SdkLogger.logMessage(StringDecoder.decodeString(21));
        }
    }

    /**
     * Listener for the Wi-Fi test. It keeps the final result and passes control to
     * fetchScanResults. Interrupt and fatal errors send ERROR_WIFI_TEST and close the screen.
     */
    class WifiTestCallback implements WifiSpeedTestListener {

        WifiSpeedTestResult wifiResult;
        /**
         * Makes the throughput status appear once, on the first progress callback, instead of on
         * every update.
         */
        boolean progressShown = false;

        public WifiSpeedTestResult getWifiResult() {
            return wifiResult;
        }

        @Override
        public void onPingStarted() {
            SdkLogger.logMessage(StringDecoder.decodeString(43));
            showStatus(pingWifiStatus);
        }

        @Override
        public void onPingFinished(int time) {
            SdkLogger.logMessage(StringDecoder.decodeString(44));
        }

        @Override
        public void onTestStarted() {
            SdkLogger.logMessage(StringDecoder.decodeString(42));
        }

        @Override
        public void onTestFinished(WifiSpeedTestResult wifiSpeedTestResult) {
            SdkLogger.logMessage(StringDecoder.decodeString(45));
            // Stored before the networks are fetched, so sendDeviceResults, which runs from that
            // fetch, finds it.
            wifiResult = wifiSpeedTestResult;
            fetchScanResults();
        }

        @Override
        public void onTestInterrupted(WifiSpeedTestError wifiSpeedTestError) {
            // onBackPressed has already sent the cancel report when this flag is set.
            if (testCanceled){ // test was canceled by the user
                return;
            }

            SdkLogger.logMessage(StringDecoder.decodeString(53) + wifiSpeedTestError.getMessage());
            TestError.AGENT_ERROR = StringDecoder.decodeString(54) + wifiSpeedTestError.getMessage() + StringDecoder.decodeString(55);
            TestError.appendDevError(StringDecoder.decodeString(56) + wifiSpeedTestError.getMessage());
            sendErrorReport(StatusCode.ERROR_WIFI_TEST);
            showToast(getString(R.string.testActivity_wifiTestInterrupted));
            finish();
        }

        @Override
        public void onTestFatalError(WifiSpeedTestError wifiSpeedTestError) {
            // Unlike onTestInterrupted, this callback does not check testCanceled, so it sends a
            // report whenever it is called.
            SdkLogger.logMessage(StringDecoder.decodeString(49) + wifiSpeedTestError.getMessage());
            TestError.AGENT_ERROR = StringDecoder.decodeString(50) + wifiSpeedTestError.getMessage() + StringDecoder.decodeString(51);
            TestError.appendDevError(StringDecoder.decodeString(52) + wifiSpeedTestError.getMessage());
            sendErrorReport(StatusCode.ERROR_WIFI_TEST);
            showToast(getString(R.string.testActivity_wifiTestCanceled));
            finish();
        }

        @Override
        public void onTestWarning(WifiSpeedTestError wifiSpeedTestError) {
            SdkLogger.logMessage(StringDecoder.decodeString(48) + wifiSpeedTestError.getMessage());
        }

        @Override
        public void onTestProgress(int percent, double speed, double time) {
            SdkLogger.logMessage(StringDecoder.decodeString(46) + percent + StringDecoder.decodeString(47) + speed);
            if (!progressShown){
                showStatus(wifiThroughputStatus);
                progressShown = true;
            }
        }
    }

    /**
     * Both listeners are assigned only after scanCode is valid. The invalid-code path uses
     * sendErrorReport, which does not read them.
     */
    private WifiTestCallback wifiTestCallback;
    private SpeedTestCallback speedTestCallback;

    /**
     * Stops the timer and interrupts both SDK tests. It then marks the session as canceled, sends
     * ERROR_CANCELED_BY_USER, clears the notification and lets the default handling close the
     * screen. The agent is released later in onDestroy.
     */
    @Override
    public void onBackPressed() {
        SdkLogger.logMessage(StringDecoder.decodeString(63));
        cancelTimeout();
        BradaniaSDK.SpeedTest.interruptTest();
        BradaniaSDK.WifiSpeedTest.interruptTest();
        testCanceled = true; // test was canceled by the user
        TestError.AGENT_ERROR = StringDecoder.decodeString(64);
        TestError.appendDevError(StringDecoder.decodeString(65));
        sendErrorReport(StatusCode.ERROR_CANCELED_BY_USER);
        cancelNotification();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Keeps the screen on while this window is showing, so the screen does not turn off during
        // the session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep screen from turning off

        // The channel id and the status texts are set from resources before validation, so every
        // later notification and status uses the localized values.
        notificationChannelId = getString(R.string.app_name);
        pingInternetStatus = getString(R.string.testActivity_pingInternetStatus);
        internetDownloadStatus = getString(R.string.testActivity_internetDownloadStatus);
        internetUploadStatus = getString(R.string.testActivity_internetUploadStatus);
        pingWifiStatus = getString(R.string.testActivity_pingWifiStatus);
        wifiThroughputStatus = getString(R.string.testActivity_wifiThroughputStatus);
        deviceScanStatus = getString(R.string.testActivity_deviceScanStatus);

        // The null check has to come first, because isEmpty and length would throw on null. length
        // != 6 on its own would already reject an empty code.
        if (scanCode == null || scanCode.isEmpty() || scanCode.length() != 6){
            showToast(getString(R.string.testActivity_invalidScanCode));
            TestError.AGENT_ERROR = StringDecoder.decodeString(59);
            TestError.appendDevError(StringDecoder.decodeString(60));
            // The literal status 703 goes with this report. The screen closes before any test or
            // agent registration starts.
            sendErrorReport(703);
            finish();
            return;
        }

        statusTextView = findViewById(R.id.textView_statusBelowProgressBar);
        codeTextView1 = findViewById(R.id.textView_code1);
        codeTextView2 = findViewById(R.id.textView_code2);
        codeTextView3 = findViewById(R.id.textView_code3);
        codeTextView4 = findViewById(R.id.textView_code4);
        codeTextView5 = findViewById(R.id.textView_code5);
        codeTextView6 = findViewById(R.id.textView_code6);

        // Indices 0 to 5 are in range because the length is exactly 6 at this point.
        codeTextView1.setText(String.valueOf(scanCode.charAt(0)));
        codeTextView2.setText(String.valueOf(scanCode.charAt(1)));
        codeTextView3.setText(String.valueOf(scanCode.charAt(2)));
        codeTextView4.setText(String.valueOf(scanCode.charAt(3)));
        codeTextView5.setText(String.valueOf(scanCode.charAt(4)));
        codeTextView6.setText(String.valueOf(scanCode.charAt(5)));

        speedTestCallback = new SpeedTestCallback();
        wifiTestCallback = new WifiTestCallback();
        // The listeners are set before startSpeedTest, because the SDK reports every stage through
        // them.
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(speedTestCallback);
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(wifiTestCallback);

        try {
            // A logger init failure is only logged and does not stop the session.
            SdkLogger.init(scanCode);

        }catch (Exception e){
            SdkLogger.logThrowable(e);
        }

        // The internet test and agent registration start together. The device scan itself waits
        // until the Wi-Fi test has finished. The timer starts last and covers the whole chain.
        startSpeedTest();
        startDeviceScan();
        startTimeout();
    }

    @Override
    protected void onDestroy() {
        // Runs after finish() on each path. It releases a ready agent and stops a timer that is
        // still waiting.
        stopDeviceScan();
        cancelTimeout();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume and onPause keep this flag current. The success handler reads it to choose
        // between opening ResultsActivity and posting a notification.
        isActivityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
    }

    /**
     * Called from the device scan callback with the first marked reply.
     */
    public void submitResults(){
        submitResultsWithStatus(StatusCode.COMPLETED);
    }

    /**
     * Only a COMPLETED status is checked for missing data. A missing internet result gives
     * ERROR_INTERNET_TEST; failing that, a missing Wi-Fi result gives ERROR_WIFI_TEST; failing
     * that, an empty scan or agent status gives ERROR_BAD_FING_RESULTS. Other statuses, such as
     * ERROR_TIMEOUT, are sent unchanged.
     */
    public void submitResultsWithStatus(int testStatus) {
        // Cancel timeout
        cancelTimeout();

        // Get test results
        SpeedTestResult speedTestResult = speedTestCallback.getSpeedResult();
        WifiSpeedTestResult wifiSpeedTestResult = wifiTestCallback.getWifiResult();
        int status = testStatus;

        if (status == StatusCode.COMPLETED) {
            if (speedTestResult == null){
                status = StatusCode.ERROR_INTERNET_TEST;
                TestError.AGENT_ERROR = StringDecoder.decodeString(89);
                TestError.appendDevError(StringDecoder.decodeString(90));
            } else if (wifiSpeedTestResult == null) {
                status = StatusCode.ERROR_WIFI_TEST;
                TestError.AGENT_ERROR = StringDecoder.decodeString(91);
                TestError.appendDevError(StringDecoder.decodeString(92));
            } else if (deviceScanResult.isEmpty() || agentStatus.isEmpty()){
                status = StatusCode.ERROR_BAD_FING_RESULTS;
                TestError.AGENT_ERROR = StringDecoder.decodeString(93);
                TestError.appendDevError(StringDecoder.decodeString(94));
            }
        }

        // The status text and the progress notification show the sending state while the request
        // is in flight.
        showStatus(getString(R.string.sending_results));

        // Create json
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        JSONObject json = new JSONObject();
        try {
            // Add additional information
            json.put(StringDecoder.decodeString(95), TestError.toJsonObject());
            if (wifiInfoList != null){
                String wifis = gson.toJson(wifiInfoList);
                json.put(StringDecoder.decodeString(96), new JSONArray(wifis));
            }

            json.put(StringDecoder.decodeString(97), StringDecoder.decodeString(98));
            json.put(StringDecoder.decodeString(99), Build.MANUFACTURER + StringDecoder.decodeString(100) + Build.MODEL);
            json.put(StringDecoder.decodeString(101), Build.VERSION.RELEASE);
            json.put(StringDecoder.decodeString(102), StringDecoder.decodeString(103));

            // Add main test results
            if (speedTestResult != null){
                String jsonSpeed = gson.toJson(speedTestResult);
                json.put(StringDecoder.decodeString(104), new JSONObject(jsonSpeed));
            }
            if (wifiSpeedTestResult != null){
                String wifiSpeed = gson.toJson(wifiSpeedTestResult);
                json.put(StringDecoder.decodeString(105), new JSONObject(wifiSpeed));
            }

            // agentStatus and deviceScanResult must each parse as a JSON object. A parse failure
            // throws JSONException, and the fields added before it stay in json.
            if (agentStatus != null && !agentStatus.isEmpty()) {
                json.put(StringDecoder.decodeString(106), new JSONObject(agentStatus));
            }
            if (deviceScanResult != null && !deviceScanResult.isEmpty()) {
                json.put(StringDecoder.decodeString(107), new JSONObject(deviceScanResult));
            }

        } catch (JSONException error) {
            SdkLogger.logThrowable(error);
            // Only a COMPLETED status becomes ERROR_FATAL. A timeout or error status is kept even
            // when parsing fails.
            if (status == StatusCode.COMPLETED) {
                TestError.AGENT_ERROR = StringDecoder.decodeString(108);
                TestError.appendDevError(StringDecoder.decodeString(109) + error.getMessage());
                status = StatusCode.ERROR_FATAL;
            }
        }

        // Clean errors
        TestError.clean();

        // Create json to send
        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put(StringDecoder.decodeString(110), StringDecoder.decodeString(111));
            sendJson.put(StringDecoder.decodeString(112), CommonUtils.getUniqueId(this));
            sendJson.put(StringDecoder.decodeString(113), StringDecoder.decodeString(114));
            sendJson.put(StringDecoder.decodeString(115), scanCode);
            // Same layout as the interim and error payloads. The inner result is compressed into
            // one field, and the status is sent as a decimal string.
            String testRes = NetworkUtils.compress(json.toString());
            sendJson.put(StringDecoder.decodeString(116), testRes);
            sendJson.put(StringDecoder.decodeString(117), String.valueOf(status));
        } catch (JSONException e) {
            SdkLogger.logThrowable(e);
        }

        String payload = sendJson.toString();
        SdkLogger.logMessage(StringDecoder.decodeString(118) + payload);

        // Every outcome here ends with finish(): a network failure, a code other than 200, a bad
        // body, a server status of 200 and any other server status.
        HttpClientHelper.postAsync(StringDecoder.decodeString(119), payload, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException message itself is shown to the user as the toast text.
                SdkLogger.logCrashlytics(e, TestActivity.this);
                runOnUiThread(() -> {
                    showToast(e.getMessage());
                    finish();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() != HttpURLConnection.HTTP_OK){
                        runOnUiThread(() -> {
                            SdkLogger.logMessage(StringDecoder.decodeString(12) + response.code());
                            Exception sendError = new Exception(StringDecoder.decodeString(13) + scanCode);
                            SdkLogger.logCrashlytics(sendError, TestActivity.this);
                            showToast(getString(R.string.testActivity_resultDidntSend));
                            finish();
                        });
                        return;
                    }
                    String json = response.body().string();
                    SdkLogger.logMessage(StringDecoder.decodeString(7) + json);
                    // The result is decided by the status field in the body, which is separate
                    // from the HTTP code of 200 checked above.
                    ResponseStatus responseStatus = new Gson().fromJson(json, ResponseStatus.class);
                    Integer status = responseStatus.getStatus();

                    runOnUiThread(() -> {
                        if (status == 200){
                            // In the foreground, results open directly. In the background, a
                            // notification is posted and the scan code is saved under the
                            // preference key, unless the session was canceled.
                            if (isActivityVisible){ // Activity is visible, open results
                                cancelNotification();
                                Intent intent = new Intent(TestActivity.this, ResultsActivity.class);
                                startActivity(intent);
                            }
                            else if (!testCanceled) { // Activity is in background, show notification
                                showResultNotification(getString(R.string.result_status).toUpperCase() + StringDecoder.decodeString(8));
                                PreferenceStore.save(StringDecoder.decodeString(9), scanCode);
                            }
                            // Success is also passed to logCrashlytics, with the scan code in the
                            // message.
                            Exception sentReport = new Exception(StringDecoder.decodeString(10) + scanCode);
                            SdkLogger.logCrashlytics(sentReport, TestActivity.this);
                            finish();
                        } else {
                            // Any server status other than 200 shows both a toast and a result
                            // notification with the same error text. The notification is posted
                            // before finish() so the isFinishing check passes.
                            Exception statusError = new Exception(StringDecoder.decodeString(11) + scanCode);
                            SdkLogger.logCrashlytics(statusError, TestActivity.this);
                            showToast(getString(R.string.testActivity_resultsSentWithError));
                            showResultNotification(getString(R.string.testActivity_resultsSentWithError));
                            finish();
                        }
                    });

                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, TestActivity.this);
                    runOnUiThread(() -> {
                        showToast(getString(R.string.testActivity_somethingWentWrong));
                        finish();
                    });
                }

            }
        });

    }

    /**
     * Sends a report with device details and TestError but no test results. It then logs a
     * Crashlytics entry with the scan code. The error paths call it before finish().
     */
    public void sendErrorReport(int status) {
        try {
            // The progress notification is cleared even on the timeout return below, so no running
            // bar stays behind.
            cancelNotification();

            // That method can be called when timeout reached. In that case don't send test error
            if (timeoutReached){
                // This return also skips the trailing logCrashlytics, so after a timeout only the 705
                // submission goes out. The notification is still cancelled above.
                SdkLogger.logMessage(StringDecoder.decodeString(66));
                return;
            }

            // Stopping the timer here keeps a failed session from also being submitted later as
            // ERROR_TIMEOUT.
            cancelTimeout();
            SdkLogger.logMessage(StringDecoder.decodeString(67));

            JSONObject json = new JSONObject();
            try {
                // Add additional information
                json.put(StringDecoder.decodeString(68), StringDecoder.decodeString(69));
                json.put(StringDecoder.decodeString(70), Build.MANUFACTURER + StringDecoder.decodeString(71) + Build.MODEL);
                json.put(StringDecoder.decodeString(72), Build.VERSION.RELEASE);
                json.put(StringDecoder.decodeString(73), StringDecoder.decodeString(74));
                json.put(StringDecoder.decodeString(75), TestError.toJsonObject());
            } catch (JSONException error) {
                SdkLogger.logThrowable(error);
                TestError.AGENT_ERROR =StringDecoder.decodeString(76);
                TestError.appendDevError(StringDecoder.decodeString(77) + error.getMessage());
                // Only this local copy of status changes. A JSON error sends ERROR_FATAL in place
                // of the status the caller passed.
                status = StatusCode.ERROR_FATAL;
            }

            // Create json to send
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put(StringDecoder.decodeString(78), StringDecoder.decodeString(79));
                sendJson.put(StringDecoder.decodeString(80), CommonUtils.getUniqueId(this));
                sendJson.put(StringDecoder.decodeString(81), StringDecoder.decodeString(82));
                sendJson.put(StringDecoder.decodeString(83), scanCode);
                String testRes = NetworkUtils.compress(json.toString());
                sendJson.put(StringDecoder.decodeString(84), testRes);
                sendJson.put(StringDecoder.decodeString(85), String.valueOf(status));
            } catch (JSONException e) {
                SdkLogger.logThrowable(e);
            }

            // Runs after the error object has been added to json and the payload has been built,
            // so this report still carries the recorded errors.
            TestError.clean();

            String payload = sendJson.toString();
            SdkLogger.logMessage(StringDecoder.decodeString(86) + payload);

            // The reply is only logged. Callers finish the activity without waiting for this
            // request.
            HttpClientHelper.postAsync(StringDecoder.decodeString(87), payload, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    SdkLogger.logThrowable(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.code() != HttpURLConnection.HTTP_OK){
                            SdkLogger.logMessage(StringDecoder.decodeString(5) + response.code());
                            return;
                        }
                        String json = response.body().string();
                        SdkLogger.logMessage(StringDecoder.decodeString(6) + json);
                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                    }

                }
            });
        } catch (Exception e){
            SdkLogger.logThrowable(e);
        }

        // Runs after the outer try, so it happens even when building or posting the report threw.
        // Only the timeoutReached return skips it.
        Exception errorReport = new Exception(StringDecoder.decodeString(88) + scanCode);
        SdkLogger.logCrashlytics(errorReport, this);
    }
}
