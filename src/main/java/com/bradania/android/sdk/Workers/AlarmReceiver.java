/*
 * Keeps a safety-net hourly alarm that restarts background workers when WorkManager has not run
 * them. setAlarm replaces any earlier alarm and turns on the boot receiver. Each broadcast to this
 * receiver then checks, on a separate thread, which unique works are RUNNING and how old the
 * timestamps saved in preferences are, and enqueues one-time config, backup and passive workers as
 * needed. isWorkRunning is shared with other receivers.
 */
package com.bradania.android.sdk.Workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.bradania.android.sdk.Helpers.BootReceiver;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Cancelling matches because createPendingIntent rebuilds an equal PendingIntent: same
     * component, same action and request code 0.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            SdkLogger.logMessage("@ AlarmReceiver::cancelAlarm: alarmManager == null");
            return;
        }
        alarmManager.cancel(createPendingIntent(context));
    }

    /**
     * The first alarm fires one hour after the call and then repeats hourly. ELAPSED_REALTIME does
     * not wake the device, so a due alarm waits until the device is awake.
     */
    public static void setAlarm(Context context) {
        cancelAlarm(context);
        enableBootReceiver(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            CommonUtils.logAnalyticsEvent(context, "AR_null_alarm");
            SdkLogger.logMessage("@ AlarmReceiver::setAlarm: alarmManager == null");
            return;
        }
        try {
            PendingIntent pendingIntent = createPendingIntent(context);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                    AlarmManager.INTERVAL_HOUR, pendingIntent);
        } catch (final Exception e) {
            CommonUtils.logAnalyticsEvent(context, "AR_exception");
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }
        // This runs after the try block, so it is logged even when setRepeating threw.
        CommonUtils.logAnalyticsEvent(context, "AR_set_alarm");
        SdkLogger.logMessage("AlarmReceiver::setRepeating()");
    }

    /**
     * DONT_KILL_APP lets the component state change without the process being stopped.
     */
    private static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);

        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The action and request code 0 never vary, so every call yields a PendingIntent that matches
     * earlier ones.
     */
    private static PendingIntent createPendingIntent(Context context) {
        // Create an Intent to broadcast to this receiver
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM");

        // Wrap the Intent in a broadcast PendingIntent
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        SdkLogger.logMessage("AlarmReceiver:" + intent.toString());
        // The application context outlives this call, and the thread below keeps using it after
        // onReceive has returned.
        final Context context = receiverContext.getApplicationContext();
        // isWorkRunning waits for WorkManager's database, which the main thread that delivers the
        // broadcast must not do: the steps run on a thread of their own, and goAsync keeps the
        // broadcast open until they end.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommonUtils.logAnalyticsEvent(context, "AR_start");
                    long configLatestTimestamp = ProbePreferences.getInstance(context).getLatestConfigWorkTimestamp();

                    // Config work is skipped if either unique name is RUNNING or the last config
                    // run was within the hour. For example, a run 40 minutes ago gives 2,400,000
                    // ms, which is not over 3,600,000 ms, so it is skipped. ENQUEUED work does not
                    // count as running here.
                    if(!isWorkRunning(context, "CONFIG_COMMAND_WORKER") && !isWorkRunning(context, "CONFIG_COMMAND_WORKER_ONE_TIME")
                            && System.currentTimeMillis() - configLatestTimestamp > AlarmManager.INTERVAL_HOUR) {
                        OneTimeWorkRequest configRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class).build();
                        // REPLACE cancels any pending request under this unique name before adding
                        // the new one.
                        WorkManager.getInstance(context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, configRequest);
                        SdkLogger.logMessage("! AlarmReceiver::onReceive(): ConfigWorker STARTED by ALARM");
                    } else {
                        SdkLogger.logMessage("! AlarmReceiver::onReceive(): ConfigWorker SKIPPED by ALARM");
                    }

                    long backupLatestTimestamp = ProbePreferences.getInstance(context).getLatestBackupWorkerTimestamp();

                    // Backup has no running check. It needs both more than an hour since the last
                    // completed backup and a Wi-Fi connection, and the else-if branches log
                    // whichever condition failed.
                    if(System.currentTimeMillis() - backupLatestTimestamp > AlarmManager.INTERVAL_HOUR
                            && CommonUtils.isWifiConnected(context)) {
                        CommonUtils.logAnalyticsEvent(context, "BW_req_start_from_alarm");
                        OneTimeWorkRequest backupRequest = new OneTimeWorkRequest.Builder(BackupWorker.class).build();
                        WorkManager.getInstance(context).enqueueUniqueWork("BackupWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, backupRequest);
                        SdkLogger.logMessage("! AlarmReceiver::onReceive(): BackupWorker STARTED by ALARM");
                    } else if(System.currentTimeMillis() - backupLatestTimestamp <= AlarmManager.INTERVAL_HOUR){
                        CommonUtils.logAnalyticsEvent(context, "BW_false_interval");
                        SdkLogger.logMessage("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_false_interval]");
                    } else if(!CommonUtils.isWifiConnected(context)) {
                        CommonUtils.logAnalyticsEvent(context, "BW_wifi_not_connected1");
                        SdkLogger.logMessage("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_wifi_not_connected1]");
                    }

                    if(!isWorkRunning(context, "PASSIVE_WORKER")
                            && !isWorkRunning(context, "PASSIVE_WORKER_ONE_TIME")) {
                        // This timestamp is read only after both passive unique works are found
                        // not RUNNING.
                        long latestWorkTimestamp = ProbePreferences.getInstance(context).getLatestPassiveWorkerStartTimestamp();
                        SdkLogger.logMessage("AlarmReceiver::onReceive(): latestWorkTimestamp = " + latestWorkTimestamp
                                + " (" + ((System.currentTimeMillis() - latestWorkTimestamp)/1000f/60f) + " min. ago)");
                        // 3,000,000 ms is 50 minutes. A passive start more recent than that ends
                        // run early, and the finally block below still finishes the broadcast.
                        if (System.currentTimeMillis() - latestWorkTimestamp < 3000000){
                            SdkLogger.logMessage("! PassiveWorker is working or finished a few minutes ago. WorkManager works properly.");
                            return;
                        }

                        CommonUtils.logAnalyticsEvent(context, "AR_start_PW");
                        OneTimeWorkRequest passiveRequest = new OneTimeWorkRequest.Builder(PassiveWorker.class).build();
                        WorkManager.getInstance(context).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, passiveRequest);
                        SdkLogger.logMessage("! AlarmReceiver::onReceive(): PassiveWorker STARTED by ALARM");
                    } else {
                        SdkLogger.logMessage("! AlarmReceiver::onReceive(): PassiveWorker SKIPPED by ALARM [isRunning == true]");
                    }
                } finally {
                    // finish must be called once for the goAsync result. Putting it in finally
                    // covers the early return and any exception.
                    pendingResult.finish();
                }
            }
        }).start();
    }

    /**
     * Blocks until WorkManager returns every WorkInfo for the unique name, and is true only if at
     * least one is RUNNING. An empty list gives false. Any exception is logged and also gives
     * false, so callers then treat the work as not running and may enqueue it.
     */
    public static boolean isWorkRunning(Context context, String worker) {
        WorkManager instance = WorkManager.getInstance(context);
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork(worker);
        try {
            boolean running = false;
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                running |= state == WorkInfo.State.RUNNING;
                SdkLogger.logMessage("AlarmReceiver::isWorkRunning: " + worker + " -> RUNNING = " + (state == WorkInfo.State.RUNNING)
                        + " |  ENQUEUED = " + (state == WorkInfo.State.ENQUEUED));
            }
            return running;
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
        return false;
    }

}
