/*
 * Schedules a repeating wake-up alarm that starts a one-time Wi-Fi care worker. setAlarm does
 * nothing without the profile's permission. Otherwise it reads the scan settings from the device
 * config JSON stored in preferences and turns them into an interval. Each broadcast is debounced
 * by a launch timestamp in preferences, and it enqueues the worker only when neither of its unique
 * works is RUNNING.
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
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.BootReceiver;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.Tests.AppProfile;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.concurrent.TimeUnit;

public class AlarmWifiCareReceiver extends BroadcastReceiver {

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            SdkLogger.logMessage("@ AlarmWifiCareReceiver::cancelAlarm: alarmManager == null");
            return;
        }
        alarmManager.cancel(createPendingIntent(context));
    }

    /**
     * When permission is missing, it returns before cancelAlarm, so an alarm set earlier keeps
     * firing.
     */
    public static void setAlarm(Context context) {

        AppProfile profile = AppProfile.getProfile(context);
        if (!profile.isPermissionGranted()) {
            SdkLogger.logMessage("AlarmWifiCareReceiver::setAlarm: WifiCareWorker - permission denied");
            Log.d("VENDOR_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
            return;
        }

        cancelAlarm(context);
        enableBootReceiver(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            SdkLogger.logMessage("@ AlarmWifiCareReceiver::setAlarm: alarmManager == null");
            return;
        }

        try {
            DeviceConfig deviceConfig = null;
            try {
                // A missing or unparseable config leaves deviceConfig null, which falls through to
                // the 30-minute default.
                deviceConfig = new Gson().fromJson(ProbePreferences.getInstance(context).getWifiCareDeviceConfig(), DeviceConfig.class);
            } catch (Exception e) {
                SdkLogger.logThrowable(e);
            }
            SdkLogger.logMessage("AlarmWifiCareReceiver::setAlarm: DeviceConfig -> " + deviceConfig);
            long timeInterval;
            if (deviceConfig != null && deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScanFrequency() != null) {
                timeInterval = deviceConfig.getSettings().getWifiCareScanFrequency();
                // A configured frequency of 0 is treated like a missing one, and the default of 30
                // minutes is used.
                if (timeInterval == 0) {
                    timeInterval = 30L;
                }
            } else {
                timeInterval = 30L;
            }
            // A scan flag set to false overrides any configured frequency and forces 720 minutes.
            // A null flag leaves the frequency as it is.
            if (deviceConfig != null && deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScan() != null
                    && !deviceConfig.getSettings().getWifiCareScan()) {
                timeInterval = 720L;
                SdkLogger.logMessage("! AlarmWifiCareReceiver::setAlarm: WifiCareScan == false (disabled). Set INTERVAL_HALF_DAY");
            }
            // The interval is in minutes until this line. For example, a frequency of 15 becomes
            // 900,000 ms.
            timeInterval = TimeUnit.MINUTES.toMillis(timeInterval);
            SdkLogger.logMessage("AlarmWifiCareReceiver::setAlarm: timeInterval in millis -> " + timeInterval);

            PendingIntent pendingIntent = createPendingIntent(context);
            // ELAPSED_REALTIME_WAKEUP wakes the device. The first trigger is one interval from
            // now.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeInterval, timeInterval, pendingIntent);

        } catch (final Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }
        SdkLogger.logMessage("AlarmWifiCareReceiver::setRepeating()");
        // This runs after the try block, whether scheduling succeeded or threw, and reports a
        // synthetic exception on every completed call.
        SdkLogger.logCrashlytics(new Exception("SetAlarmCareReceiver"), context);

    }

    private static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);

        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static PendingIntent createPendingIntent(Context context) {
        // Create an Intent to broadcast to this receiver
        Intent intent = new Intent(context, AlarmWifiCareReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM_WIFI_CARE");

        // Wrap the Intent in a broadcast PendingIntent
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        SdkLogger.logMessage("AlarmWifiCareReceiver: START -> " + intent.toString());
        context = context.getApplicationContext();

        try {
            Crashlytics.setUserIdentifier(CommonUtils.getUniqueId(context));
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }

        long latestLaunch = ProbePreferences.getInstance(context).getWifiCareLatestAlarmTimestampLaunch();
        SdkLogger.logMessage("AlarmWifiCareReceiver: latest launch -> " + (System.currentTimeMillis() - latestLaunch) + " ms. ago");
        // A broadcast within 10,000 ms of the last recorded launch returns here, before the
        // timestamp is updated. For example, one arriving 4,000 ms after the last launch is
        // dropped, and the next window still counts from that earlier launch.
        if (System.currentTimeMillis() - latestLaunch < 10_000) {
            SdkLogger.logMessage("@ AlarmWifiCareReceiver: accidentally called onReceive method");
            return;
        }

        // Only RUNNING state blocks the enqueue, so an ENQUEUED periodic or one-time request is
        // replaced or joined by a new one-time request.
        if (!AlarmReceiver.isWorkRunning(context, "WifiCareWorker")
                && !AlarmReceiver.isWorkRunning(context, "WifiCareWorker_ONE_TIME")) {
            Data.Builder builder = new Data.Builder();
            // This input tells the worker that the SDK's alarm started it.
            builder.putString("owner", "SDK");
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WifiCareWorker.class).setInputData(builder.build()).build();
            WorkManager.getInstance(context).enqueueUniqueWork("WifiCareWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
        }

        // The timestamp is stored even when the enqueue was skipped because work was running.
        ProbePreferences.getInstance(context).setWifiCareLatestAlarmTimestampLaunch(System.currentTimeMillis());
        SdkLogger.logMessage("AlarmWifiCareReceiver: FINISHED!");
    }
}
