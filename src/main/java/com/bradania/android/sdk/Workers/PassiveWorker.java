/*
 * Runs one passive-measurement session as a WorkManager job: after the feature,
 * location-permission and 15-minute spacing checks pass, it binds to a service found by the
 * START_SERVICE action and sends it the device's unique ID. It then pings the service every 10
 * seconds until the session timeout ends or a ping finds the service unbound or fails to send. The
 * connection callbacks, the reply handler and the polling loop share the messengers and the
 * serviceBound and alive flags. onStopped sends a stop message and unbinds early. sendToLogPm is a
 * separate static upload that is not called from doWork.
 */
package com.bradania.android.sdk.Workers;

import static com.bradania.android.sdk.probe.NetworkUtils.compress;
import static com.bradania.android.sdk.Tests.AppProfile.getProfile;
import static com.bradania.android.sdk.util.CommonUtils.isCharging;
import static com.bradania.android.sdk.util.CommonUtils.logAnalyticsEvent;
import static com.bradania.android.sdk.util.CommonUtils.sleep;
import static com.bradania.android.sdk.util.SdkLogger.logCrashlytics;
import static com.bradania.android.sdk.util.SdkLogger.logException;
import static com.bradania.android.sdk.util.SdkLogger.logMessage;
import static com.bradania.android.sdk.util.SdkLogger.logThrowable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Helpers.ConfigJobHelper;
import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.HttpClientHelper;
import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.c.config.Config;
import com.bradania.android.sdk.util.ProbePreferences;

import okhttp3.Response;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the passive service and keeps pinging it until the worker
 * timeout runs out or the service stops answering.
 */
public class PassiveWorker extends Worker {

    /**
     * Set in onServiceConnected and cleared on disconnect and in onStopped; sendPing reads it, so
     * clearing it ends the polling loop at the next ping.
     */
    boolean serviceBound;

    Messenger serviceMessenger = null;
    private Messenger replyMessenger = null;

    /**
     * Volatile because the reply handler and the connection callbacks write it on the main thread
     * while the worker thread reads it in the loop.
     */
    private volatile boolean alive = false;
    private ServiceConnection serviceConnection;
    /**
     * Static, so every instance shares these values and each run overwrites them from config; 540
     * seconds (9 minutes) is used only until a config supplies its own values.
     */
    private static int timeoutSec = 540;
    private static int chargingTimeoutSec = 540;

    public PassiveWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Sends message code 2 with the reply messenger attached; any exception from the send is
     * logged and never reaches onStopped.
     */
    private void sendStopRequest() {
        Message msg = Message.obtain(null, 2, 0, 0);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
            logThrowable(e);
        }
    }

    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            // Replaces the process-wide default handler, not just the handler for this worker's
            // thread.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

            if (!getProfile(context).isPassiveWorkerEnabled()) {
                logAnalyticsEvent(context, "PW_do_work_disabled_feature");
                logMessage("PassiveWorker::doWork: PassiveWorker - permission denied");
                return Result.success();
            }

            if (!PassiveLocationHelper.hasLocationPermission(context)) {
                logMessage("@ PassiveWorker::doWork() LocationPermission not allowed");
                return Result.success();
            }

            long latestTimestamp = ProbePreferences.getInstance(context).getLatestPassiveWorkerStartTimestamp();
            // Example: a session that ended 10 minutes ago gives 600000 ms, which is under 900000
            // ms, so the run is skipped and still reported as success.
            if (System.currentTimeMillis() - latestTimestamp < 15 * 60 * 1000) { // 15 minutes
                logMessage("! PassiveWorker::doWork: PassiveWorker finished a few minutes ago. -> " + (double)(System.currentTimeMillis() - latestTimestamp) / 1000 / 60);
                return Result.success();
            }

            logMessage("PassiveWorker::doWork()");
            logAnalyticsEvent(context, "PW_do_work");
            // Stamped at start as well as at the end, so a second run that begins during this
            // session also falls within the 15-minute window and is skipped.
            ProbePreferences.getInstance(context).setLatestPassiveWorkerStartTimestamp(System.currentTimeMillis());

            final long startTimestamp = System.currentTimeMillis();

            // Any missing config level or exception keeps the timeouts from the previous run, or
            // the 540-second defaults.
            try {
                Config config = ConfigJobHelper.getConfig(context, null);
                if (config != null) {
                    if (config.getSettings() != null) {
                        if (config.getSettings().getPassiveMeasurement() != null) {
                            timeoutSec = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(context);
                            chargingTimeoutSec = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(context);
                        }
                    }
                }
            } catch (Exception e) {
                logThrowable(e);
            }

            logMessage("PassiveWorker::doWork(): WORKER_TIMEOUT_SEC -> " + timeoutSec);
            logMessage("PassiveWorker::doWork(): WORKER_TIMEOUT_SEC_IN_CHARGING -> " + chargingTimeoutSec);

            // Example: timeoutSec 540 gives start + 540000 ms; the loop recomputes this value on
            // every pass.
            long finishTimestamp = startTimestamp + timeoutSec * 1000;
            final String uniqueId = ProbePreferences.getInstance(context).getUniqueId();

            // These callbacks run on the main thread, so the reply handler is created there and
            // the unique ID is sent as soon as the binding is made.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    logMessage("PassiveWorker::onServiceConnected() -> " + className.toString());
                    replyMessenger = new Messenger(new ServiceMessageHandler());
                    serviceMessenger = new Messenger(service);
                    serviceBound = true;
                    sendUniqueId(uniqueId);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    logMessage("PassiveWorker::onServiceDisconnected() -> " + name.toString());
                    serviceMessenger = null;
                    serviceBound = false;
                }
            };

            Intent intent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");

            List<ResolveInfo> resolved = ownServices(context, intent);

            ResolveInfo bestService = null;

            // Prefer the service that declares the highest "version" meta-data
            if (!resolved.isEmpty()) {
                // Starts at 0, so only a service with a positive version can be picked here;
                // services with no version or version 0 fall back to the first resolved entry.
                int mostRecentVer = 0;
                for (final ResolveInfo info : resolved) {
                    if (info.serviceInfo.metaData != null &&
                            info.serviceInfo.metaData.containsKey("version") &&
                            info.serviceInfo.metaData.getInt("version") > mostRecentVer) {
                        mostRecentVer = info.serviceInfo.metaData.getInt("version");
                        bestService = info;
                    }
                }
            }

            if (bestService == null && !resolved.isEmpty()) {
                bestService = resolved.get(0);
            }

            if (bestService != null) {
                ComponentName component = new ComponentName(bestService.serviceInfo.packageName, bestService.serviceInfo.name);
                // Copies the intent before adding the explicit component; if nothing resolved, the
                // action-only intent is passed to bindService unchanged.
                intent = new Intent(intent);
                intent.setComponent(component);

                int serviceVer = bestService.serviceInfo.metaData != null && bestService.serviceInfo.metaData.containsKey("version") ?
                        bestService.serviceInfo.metaData.getInt("version") : 0;
                logMessage("PassiveWorker::doWork(): Launch intent -> "
                        + bestService.serviceInfo.packageName + " | v." + serviceVer);
            }

            // Binding is asynchronous: serviceBound stays false until onServiceConnected runs,
            // which must happen within the first 10-second sleep or the first ping ends the loop.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            // Set before the loop so the first pass runs without any reply; afterwards only
            // sendPing clears it and only an alive reply sets it again.
            alive = true;
            while (System.currentTimeMillis() <= finishTimestamp && alive) {
                sleep(10000L); // 10 seconds

                Boolean isCharging = isCharging(context);
                logMessage("PassiveWorker::isCharging -> " + isCharging);

                // Measured from the start time on every pass, so a change in charging state moves
                // the deadline. Example: with a 900-second charging limit, plugging in at minute 8
                // moves the end from 540000 ms to 900000 ms after start. An unknown charging state
                // (null) uses the normal limit.
                finishTimestamp = startTimestamp + (isCharging != null && isCharging ? chargingTimeoutSec : timeoutSec) * 1000;
                sendPing();

                logMessage("PassiveWorker::Timeout: " + System.currentTimeMillis() + " | " + finishTimestamp);
            }
            logMessage("PassiveWorker::EXIT! Execution time: " + (float)(System.currentTimeMillis() - startTimestamp) / 1000f / 60f + " min.");
        } catch (Exception e) {
            logThrowable(e);
            logCrashlytics(e, getApplicationContext());
        }

        // Also runs after an exception above; if the service was never bound, or onStopped already
        // unbound it, the exception this throws is logged.
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            logThrowable(e);
            logException(e);
        }

        // Stamping the end time makes the 15-minute gap count from when the session finished, not
        // from when it started.
        ProbePreferences.getInstance(getApplicationContext()).setLatestPassiveWorkerStartTimestamp(System.currentTimeMillis());

        return Result.success();
    }

    /**
     * WorkManager calls this when it stops the job; clearing serviceBound makes the next sendPing
     * in doWork set alive to false and end the loop.
     */
    @Override
    public void onStopped() {
        logMessage("PassiveWorker::onStopped()");
        sendStopRequest();
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            logThrowable(e);
        }
        serviceBound = false;
        super.onStopped();
    }

    /**
     * Message code 1 carries the ID in a Bundle under "uniqueID"; nothing is sent unless the
     * service is bound.
     */
    private void sendUniqueId(String uniqueId) {
        if (!serviceBound) {
            return;
        }

        Bundle bundleToSend = new Bundle();
        bundleToSend.putString("uniqueID", uniqueId);

        Message msg = Message.obtain(null, 1, bundleToSend);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            logThrowable(e);
        }
    }

    /**
     * Message code 4, with replies routed to ServiceMessageHandler. A ping that sends successfully
     * does not change alive, so a bound service that never replies still keeps the loop running
     * until the deadline.
     */
    private void sendPing() {
        if (!serviceBound) {
            alive = false;
            return;
        }

        try {
            Message msg = Message.obtain(null, 4);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (Exception e) {
            logThrowable(e);
            alive = false;
        }
    }

    private class ServiceMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Code 3 only logs its counter in arg1; code 4 confirms the service is alive; other
            // codes are ignored.
            switch (msg.what) {
                case 3: {
                    logMessage("PassiveWorker:: COUNTER -> " + msg.arg1);
                    break;
                }

                case 4: {
                    logMessage("PassiveWorker:: SERVICE IS_ALIVE...");
                    alive = true;
                    break;
                }
            }
        }
    }

    /**
     * Posts the report; if the direct connection fails, retries once through the HTTP client helper.
     */
    public static boolean sendToLogPm(Context context, String report) {

        logMessage("PassiveWorker:SendToLogPM - START");

        HttpURLConnection urlConnection = null;
        PowerManager.WakeLock wakeLock = null;

        // The outer finally disconnects the first attempt's connection on every return path,
        // including the returns from the second attempt.
        try {
            try {
                URL url = new URL("https://tra.bh.vendor.example/logPM");
                urlConnection = (HttpURLConnection) url.openConnection();

                // Set properties on the connection. The request will be POST.
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Enable streaming mode with default chunk length
                urlConnection.setChunkedStreamingMode(0);
                // Enable request body
                urlConnection.setDoOutput(true);
                // Enable response
                urlConnection.setDoInput(true);

                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);

                // Write data to the server
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());

                String reportToSend = report.replace("\\\\u", "\\u");

                logMessage("PassiveWorker:SendToLogPM: Prepared data -> " + reportToSend);

                out.writeBytes(compress(reportToSend));
                out.flush();
                out.close();

                // A non-200 answer returns false at once; only an exception falls through to the
                // second attempt below.
                int responseCode = urlConnection.getResponseCode();
                logMessage("PassiveWorker:SendToLogPM:Response:" + responseCode);
                logAnalyticsEvent(context, "BW_SendToLogPM_" + responseCode);

                return responseCode == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                logThrowable(e);
                logCrashlytics(e, context);
                logAnalyticsEvent(context, "BW_SendToLogPM_error");
            }

            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                if (powerManager != null) {
                    // Timed acquire: the lock is released automatically after 5 seconds even if
                    // the post takes longer; the finally block releases it earlier if it is still
                    // held.
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "sdk:network");
                    wakeLock.acquire(5000L);
                }

                Response httpResponse = HttpClientHelper.postSync("https://tra.bh.vendor.example/logPM", compress(report.replace("\\\\u", "\\u")));
                logAnalyticsEvent(context, "BW_SendToLogPM_II_" + httpResponse.code());
                return httpResponse.code() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                logThrowable(e);
                logCrashlytics(e, context);
                logAnalyticsEvent(context, "BW_SendToLogPM_II_error");
            } finally {
                // The timed acquire may already have released the lock
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }

            // Reached only when both attempts threw exceptions.
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * The services that answer intent in this app or in an app signed with the same certificate:
     * only those are bound, since they get the device's unique ID.
     */
    static List<ResolveInfo> ownServices(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> own = new ArrayList<>();
        // GET_META_DATA is needed so that serviceInfo.metaData is filled in for the version check
        // in doWork; without it every candidate has a null metaData and the first one is chosen.
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            if (info.serviceInfo.packageName.equals(context.getPackageName())
                    || pm.checkSignatures(context.getPackageName(), info.serviceInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
                own.add(info);
            }
        }
        return own;
    }
}
