/*
 * Runs one background configuration pass, at most once every ten minutes. doWork binds a passive
 * service unless a passive worker is already running, starts a thread that reports network
 * changes, and starts a configuration job on another thread. It then polls two flags for up to
 * five minutes. The job's exit listener sets isSuccess, and any gate that refuses the job sets
 * isError. The service is always unbound before a result is returned, and only isSuccess yields
 * success; the network-reporting thread never touches the flags.
 */
package com.bradania.android.sdk.Workers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.ConfigJobHelper;
import com.bradania.android.sdk.Services.ProbeFirebaseMessagingService;
import com.bradania.android.sdk.Tests.AppProfile;
import com.bradania.android.sdk.util.AnalyticsTracker;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.List;

public class ConfigWorker extends Worker {
    // Set by the job's threads and polled by doWork's loop, hence volatile.
    private volatile boolean isError = false;
    private volatile boolean isSuccess = false;
    /**
     * Stays null unless startPassiveService gets past its running-worker check.
     * finishPassiveService unbinds it unconditionally and catches whatever that throws, including
     * when nothing was bound.
     */
    private ServiceConnection serviceConnection = null;

    public ConfigWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void startPassiveService() {

        Context context = getApplicationContext();

        // If either passive work name is running, nothing is bound here, and the later unbind only
        // logs the exception it catches.
        if (AlarmReceiver.isWorkRunning(context, "PASSIVE_WORKER") || AlarmReceiver.isWorkRunning(context, "PASSIVE_WORKER_ONE_TIME")) {
            SdkLogger.logMessage("ConfigWorker::startPassiveService(): PASSIVE_WORKER is RUNNING");

        } else {

            // Read once on the worker thread so the callback, which arrives later and
            // asynchronously, sends this captured value.
            final String uniqueId = ProbePreferences.getInstance(context).getUniqueId();

            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    SdkLogger.logMessage("ConfigWorker::onServiceConnected() -> " + className.toString());

                    Messenger messenger = new Messenger(service);
                    Bundle bundle = new Bundle();
                    bundle.putString("uniqueID", uniqueId);
                    // The bundle travels as the message's obj with what = 1, on a Message taken
                    // from the shared pool.
                    Message msg = Message.obtain(null, 1, bundle);
                    try {
                        messenger.send(msg);
                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    SdkLogger.logMessage("ConfigWorker::onServiceDisconnected() -> " + className.toString());
                }
            };

            try {
                Intent intent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
                List<ResolveInfo> resInfos = PassiveWorker.ownServices(context, intent);
                ResolveInfo resInfo = null;

                // Prefer the service with the highest "version" in its meta-data
                if (!resInfos.isEmpty()) {
                    // Starting at 0 means only entries with a positive "version" can win, and ties
                    // keep the earlier entry. For example, versions 3, 5, 5 select the first 5; if
                    // no entry carries "version", resInfo stays null here.
                    int latestVersion = 0;
                    for (ResolveInfo resolveInfo : resInfos) {
                        if (resolveInfo.serviceInfo.metaData != null && resolveInfo.serviceInfo.metaData.containsKey("version")) {
                            int currentVersion = resolveInfo.serviceInfo.metaData.getInt("version");
                            if (currentVersion > latestVersion) {
                                latestVersion = currentVersion;
                                resInfo = resolveInfo;
                            }
                        }
                    }
                }

                // Fallback when no entry had a positive version: the first resolved service is
                // used.
                if (resInfo == null && !resInfos.isEmpty()) {
                    resInfo = resInfos.get(0);
                }

                // With no match at all, the intent is left implicit and passed to bindService as
                // is; any exception from binding is caught below and only logged.
                if (resInfo != null) {
                    ComponentName component = new ComponentName(resInfo.serviceInfo.packageName, resInfo.serviceInfo.name);
                    // The component is set on a copy of the intent rather than on the instance
                    // passed to ownServices.
                    intent = new Intent(intent);
                    intent.setComponent(component);
                }

                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                SdkLogger.logMessage("ConfigWorker::startPassiveService(): STARTING PASSIVE SERVICE...");
                // Blocks the worker thread for one second after requesting the bind;
                // onServiceConnected is delivered separately on the main thread, so the message
                // may be sent before or after this returns.
                Thread.sleep(1000);

            } catch (Exception e) {
                SdkLogger.logThrowable(e);
                SdkLogger.logCrashlytics(e, context);
            }
        }
    }

    /**
     * Every early return sets isError, which ends doWork's polling on its next check with a
     * failure result. Only the job's exit callback can set isSuccess.
     */
    private void startConfigFeature() {

        if (!AppProfile.getProfile(getApplicationContext()).isProbeConfigAllowed()) {
            SdkLogger.logMessage("ConfigWorker::ProbeConfig - permission denied");
            Log.d("BRADANIA_SDK_LOG", "03 - permission denied! Please, contact us to get more information -> https://www.bradania.com");
            isError = true;
            return;
        }

        // Wi-Fi-only mode fails the run when Wi-Fi is not connected, before preferences are read.
        if (AppProfile.getProfile(getApplicationContext()).isWifiOnlyTestingEnabled()) {
            if (!CommonUtils.isWifiConnected(getApplicationContext())) {
                SdkLogger.logMessage("ConfigWorker::ProbeConfig - TestsWithWifiConnectionOnly");
                isError = true;
                return;
            }
        }

        final ProbePreferences probePreferences = ProbePreferences.getInstance(getApplicationContext());
        boolean allowed = probePreferences.getSettingsBackgroundNetworkTesting();
        if (!allowed) {
            SdkLogger.logMessage("ConfigWorker:BackgroundNetworkTesting:DISABLED");
            isError = true;
            return;
        }

        final ConfigJobHelper helper = new ConfigJobHelper();
        // The listener is registered before the probe thread starts, so an exit that happens right
        // away still sets isSuccess.
        helper.setExitListener(new ConfigJobHelper.ExitListener() {
            @Override
            public void onExit() {
                SdkLogger.logMessage("ConfigWorker::Job finished");
                SdkLogger.logMessage("***************************************");
                isSuccess = true;
            }
        });

        // When offline the job is not started and doWork returns failure.
        if (!CommonUtils.isInternetReachable()) {
            SdkLogger.logMessage("*** ConfigWorker::startConfigFeature: DEVICE IS OFFLINE. TASK RESCHEDULED!");
            SdkLogger.logMessage("***************************************");
            isError = true;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    helper.startLocationProbe(getApplicationContext());
                }
            }).start();
        }
    }

    /**
     * All work happens on a detached thread whose outcome never reaches isError or isSuccess, so
     * it cannot change doWork's result; exceptions are caught and logged inside the thread.
     */
    private void deviceProbeLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppProfile prof = AppProfile.getProfile(getApplicationContext());
                    if (!prof.isProbeLoginAllowed()) {
                        SdkLogger.logMessage("ConfigWorker::deviceProbeLogin - permission denied");
                        Log.d("BRADANIA_SDK_LOG", "01 - permission denied! Please, contact us to get more information -> https://www.bradania.com");
                        return;
                    }

                    if (AppProfile.getProfile(getApplicationContext()).isWifiOnlyTestingEnabled()) {
                        if (!CommonUtils.isWifiConnected(getApplicationContext())) {
                            SdkLogger.logMessage("ConfigWorker::deviceProbeLogin - TestsWithWifiConnectionOnly");
                            return;
                        }
                    }

                    final ProbePreferences probePreferences = ProbePreferences.getInstance(getApplicationContext());
                    boolean allowed = probePreferences.getSettingsBackgroundNetworkTesting();
                    if (!allowed) {
                        SdkLogger.logMessage("ConfigWorker::deviceProbeLogin:BackgroundNetworkTesting:DISABLED");
                        return;
                    }

                    if (!CommonUtils.isInternetReachable()) {
                        SdkLogger.logMessage("ConfigWorker::deviceProbeLogin: DEVICE IS OFFLINE.");
                        return;
                    }

                    //Network tracking
                    ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connManager == null) {
                        return;
                    }

                    SdkLogger.logMessage("ConfigWorker::deviceProbeLogin:: main logic started");

                    // Read before the update below so the comparison still sees the previous
                    // connection type.
                    String lastConnectionType = probePreferences.getLastConnectionType();

                    NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
                    if (activeInfo != null) {
                        String currentConnectionType = activeInfo.getTypeName();
                        if (!currentConnectionType.equals(lastConnectionType)) {
                            probePreferences.setLastConnectionType(currentConnectionType);
                        }

                        // On mobile data the server is notified only when the type changed since
                        // the last run, and the method returns either way, so the Wi-Fi logic
                        // below runs only for other types or when there is no active network.
                        if (currentConnectionType.equals("MOBILE")) {
                            if (!currentConnectionType.equals(lastConnectionType)) {
                                ProbeFirebaseMessagingService.sendRegistrationIdToServer(getApplicationContext(), true, probePreferences.getLastFcmToken(), probePreferences.getLastFcmToken2());
                            }
                            return;
                        }
                    }

                    NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Without a connected Wi-Fi network nothing further is recorded or sent.
                    if ((wifiNetworkInfo == null) || (!wifiNetworkInfo.isConnected())) {
                        return;
                    }

                    WifiInfo connectionInfo = CommonUtils.getWifiInfo(getApplicationContext());
                    if (connectionInfo == null) {
                        return;
                    }

                    String bssid = connectionInfo.getBSSID();
                    if (bssid == null) {
                        return;
                    }

                    Boolean isNewNetwork = !bssid.equals(probePreferences.getLastWifiBssid());
                    // Whole minutes since the stored network-change time, truncated by integer
                    // division. This method reads that time but never writes it.
                    long diffMinutes = (System.currentTimeMillis() - probePreferences.getLastProbeNetworkChangeTime()) / 1000 / 60;

                    // The limit is 60 * 24 = 1440 minutes. For example, the same BSSID last
                    // changed 25 hours ago gives 1500 > 1440, so the network is reported as new.
                    if (!isNewNetwork && diffMinutes > 60 * 24) {
                        isNewNetwork = true;
                        SdkLogger.logMessage("NetworkChange after 60mins");
                    }

                    // Stored on every pass, so the next run compares against this BSSID.
                    probePreferences.setLastWifiBssid(bssid);

                    SdkLogger.logFormatted("onStartJob:BSSID: %s", new Object[]{bssid});
                    SdkLogger.logFormatted("onStartJob:TYPE: %s", new Object[]{wifiNetworkInfo.getTypeName()});
                    SdkLogger.logFormatted("onStartJob:WIFI: %s", connectionInfo);

                    // Sends whenever Wi-Fi reporting is enabled; isNewNetwork tells the server
                    // whether the network changed.
                    if (probePreferences.getReportWifiNetworks() || isNewNetwork) {
                        ProbeFirebaseMessagingService.sendRegistrationIdToServer(getApplicationContext(), isNewNetwork, probePreferences.getLastFcmToken(), probePreferences.getLastFcmToken2());
                    }

                    SdkLogger.logMessage("ConfigWorker::deviceProbeLogin:: main logic finished");

                } catch (Exception e) {
                    SdkLogger.logCrashlytics(e, getApplicationContext());
                    SdkLogger.logMessage("### ConfigWorker::deviceProbeLogin MAIN CRASH ### -> " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public ListenableWorker.Result doWork() {

        try {
            // Replaces the process-wide default handler, so crashes on any thread, not only the
            // threads started here, go to CrashHandler.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

            long latestRunTimestamp = ProbePreferences.getInstance(getApplicationContext()).getLatestConfigWorkTimestamp();
            // Ten minutes is 600000 ms; a run 4 minutes after the last stored timestamp (240000
            // ms) returns success without doing anything.
            if (System.currentTimeMillis() - latestRunTimestamp < 10 * 60 * 1000) {
                SdkLogger.logMessage("! ConfigWorker::doWork: ConfigWorker finished a few minutes ago. -> " + ((System.currentTimeMillis() - latestRunTimestamp) / 1000.0 / 60.0));
                return ListenableWorker.Result.success();
            }

            AnalyticsTracker.initTracker(getApplicationContext());
            // Stamped before any work starts, so a run that later fails or times out still blocks
            // runs for the next ten minutes.
            ProbePreferences.getInstance(getApplicationContext()).setLatestConfigWorkerTimestamp(System.currentTimeMillis());

            SdkLogger.logMessage("***************************************");
            SdkLogger.logMessage("ConfigWorker::onStartJob");

            // Order matters: the bind is requested first, the login thread runs independently, and
            // startConfigFeature sets the flags the loop below waits on.
            startPassiveService();
            deviceProbeLogin();
            startConfigFeature();

        } catch (Exception e) {
            // Forces the loop below to exit at once and the worker to report failure.
            isError = true;
            SdkLogger.logCrashlytics(e, getApplicationContext());
            SdkLogger.logMessage("### ConfigWorker MAIN CRASH ### -> " + e.getMessage());
        }

        //Wait for finish
        final long startTimestamp = System.currentTimeMillis();
        try {
            // Waits up to 300000 ms (five minutes), checking every 5 s, so a flag set just after a
            // check is seen up to 5 s later. An interrupt ends the wait early through the catch.
            while (System.currentTimeMillis() - startTimestamp < 300000 && !isError && !isSuccess) {
                Thread.sleep(5000);
                SdkLogger.logMessage("ConfigWorker: working... ");
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }

        // Runs on every path out of the wait, including error and timeout.
        finishPassiveService();

        // The elapsed time is taken again here, so the timeout flag is only for the log; the
        // result depends solely on isSuccess.
        boolean isTaskTimeout = ((System.currentTimeMillis() - startTimestamp) >= 300000);
        SdkLogger.logMessage("ConfigWorker: FINISHED! isSuccess: " + isSuccess + " | isError: " + isError + " | timeout: " + isTaskTimeout);
        // Error and timeout both map to failure, and a late success arriving after this line is
        // ignored.
        return (isSuccess) ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Unbinds when the work is stopped. Because doWork also unbinds, the second call can
        // throw; finishPassiveService catches and logs that.
        finishPassiveService();
    }

    private void finishPassiveService() {
        try {
            SdkLogger.logMessage("ConfigWorker::finishPassiveService()");
            // serviceConnection is null or already unbound on several paths; the catch keeps
            // doWork and onStopped from failing in those cases.
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
    }
}
