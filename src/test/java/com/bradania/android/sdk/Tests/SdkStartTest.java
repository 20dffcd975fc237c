/*
 * Tests SDK start-up and the background work behind AppProfile's licence flags in Robolectric. The
 * tests cover scheduling on init, permission prompts, the hourly alarm's re-enqueue rules, the
 * config worker's country job, and the WifiCare settings and worker calls against the stub server.
 * Each test builds its host with SdkHost, installs its own WorkManager through work, and opens the
 * gate with grant. The before/after hooks undo the shared static state: the ProbePreferences
 * singleton, the profile flags and the default crash handler. work's executor decides whether
 * workers actually run: a no-op executor leaves enqueued work RUNNING forever, which the
 * scheduling and alarm tests inspect.
 */
package com.bradania.android.sdk.Tests;

import static com.bradania.android.sdk.SdkHost.received;
import static com.bradania.android.sdk.SdkHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Helpers.BootReceiver;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.SdkHost;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.AlarmWifiCareReceiver;
import com.bradania.android.sdk.Workers.WifiCareConfigWorker;
import com.bradania.android.sdk.model.GeofenceTestAction;
import com.bradania.android.sdk.probe.NetworkUtils;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.WorkerEndpoints;

/** The SDK's start-up and the background work behind the licence gate, which each test opens itself. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /**
     * Captured when the test instance is built, before any SDK code can replace the default
     * handler.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void ownPreferences() throws Exception {
        // ProbePreferences keeps the first app it saw: each test here starts from its own app's
        Field instance = ProbePreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new instance for the
        // current test's app.
        instance.set(null, null);
    }

    @After
    public void reset() {
        // The profile is shared, so the gate is closed after every test.
        grant(false);
        // the workers install CrashHandler, which ends the process on any stray exception
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Sets all six licence flags together; the profile is looked up with a null context.
     */
    static void grant(boolean on) {
        AppProfile p = AppProfile.getProfile(null);
        p.probeCommands = p.backgroundJob = p.passiveWorker = p.wifiCare = p.probeConfig = p.probeLogin = on;
    }

    /**
     * WorkManager for this test's app: an in-memory store, the workers run on the given executor.
     * (Robolectric's ApplicationInfo names no process, so the default process is named here.)
     */
    public static void work(Application app, Executor workers) {
        // Replaces the process-wide WorkManager. Jobs pass through a single-threaded task
        // executor, and the final true selects the in-memory store. With a no-op workers executor,
        // work is marked RUNNING but never completes.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().setExecutor(workers)
                .setDefaultProcessName(app.getPackageName()).build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));
    }

    public static WorkInfo info(Context app, String name) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
            // Takes the newest entry of the unique work chain; null means nothing was ever
            // enqueued under that name.
            return infos.isEmpty() ? null : infos.get(infos.size() - 1);
        } catch (Exception e) {
            // Failures while querying WorkManager fail the test as assertion errors.
            throw new AssertionError(e);
        }
    }

    public static boolean is(Context app, String name, WorkInfo.State state) {
        WorkInfo info = info(app, name);
        // False when no work exists under the name.
        return info != null && info.getState() == state;
    }

    private static TreeSet<Long> alarmPeriods(Context app) {
        // Sorted and de-duplicated, so toString gives a stable value such as "[1800000, 3600000]",
        // that is 30 min and 1 h in ms.
        TreeSet<Long> periods = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            periods.add(a.interval);
        return periods;
    }

    @Test
    public void initSchedulesWhatTheRightsAllow() {
        Application app = SdkHost.setUp(true);
        // Workers never run here; only what init enqueues and schedules is inspected.
        work(app, r -> { });
        BradaniaSDK.init(app);
        assertNotNull(info(app, "BackupWorker"));
        assertNull(info(app, "CONFIG_COMMAND_WORKER"));
        // With the gate closed, only BackupWorker and one hourly alarm are scheduled.
        assertEquals("[3600000]", alarmPeriods(app).toString());
        grant(true);
        BradaniaSDK.init(app);
        for (String name : new String[]{"CONFIG_COMMAND_WORKER", "PASSIVE_WORKER", "BackupWorker", "WifiCareWorker", "WifiCareConfigWorker"})
            assertFalse(name, info(app, name).getState().isFinished());
        // Once the rights are granted, a second, half-hourly alarm joins the hourly one.
        assertEquals("[1800000, 3600000]", alarmPeriods(app).toString());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
    }

    // Android 11 on: foreground location first, then background location alone.
    @Test
    public void askPermissionsForegroundThenBackground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BradaniaSDK.askPermissions(activity);
        assertEquals("[android.permission.ACCESS_COARSE_LOCATION, android.permission.ACCESS_FINE_LOCATION]",
                Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Simulates the user accepting the first request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BradaniaSDK.askPermissions(activity);
        assertEquals("[android.permission.ACCESS_BACKGROUND_LOCATION]",
                Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    /** The hourly alarm, delivered on the main thread as AlarmManager's broadcast is; done when the receiver has finished. */
    static Future<?> alarm(Application app) {
        AlarmReceiver receiver = new AlarmReceiver();
        app.registerReceiver(receiver, new IntentFilter("com.bradania.android.action.ALARM"), Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(new Intent("com.bradania.android.action.ALARM"));
        // Delivers the broadcast on the main looper, as AlarmManager would.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered right away, so repeated calls never stack receivers.
        app.unregisterReceiver(receiver);
        // Completes when the receiver finishes its async pending result.
        return shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
    }

    // Stale config and backup runs are enqueued again, unless that work is running (backup has no such check).
    @Test
    public void hourlyAlarmReenqueuesStaleWorkThatIsNotRunning() throws Exception {
        Application app = SdkHost.setUp(true);
        work(app, r -> { });
        String[] names = {"CONFIG_COMMAND_WORKER_ONE_TIME", "BackupWorker_ONE_TIME", "PASSIVE_WORKER_ONE_TIME"};
        // Blocks until the receiver has finished, or fails after 10 s.
        alarm(app).get(10, TimeUnit.SECONDS);
        // Each stale one-time work is enqueued and, with the no-op executor, stays RUNNING.
        for (String name : names) assertTrue(name, waitFor(() -> is(app, name, WorkInfo.State.RUNNING), 10));
        UUID config = info(app, names[0]).getId(), backup = info(app, names[1]).getId();
        alarm(app).get(10, TimeUnit.SECONDS);
        // The running config work is left alone, keeping its ID.
        assertEquals(config, info(app, names[0]).getId());
        // The backup work is replaced even though it is running.
        assertNotEquals(backup, info(app, names[1]).getId());
        backup = info(app, names[1]).getId();
        // A fresh backup timestamp makes the backup no longer stale, so the next alarm keeps it.
        ProbePreferences.getInstance(app).setLatestBackupWorkerTimestamp(System.currentTimeMillis());
        alarm(app).get(10, TimeUnit.SECONDS);
        assertEquals(backup, info(app, names[1]).getId());
    }

    // Its checks wait for WorkManager's database, busy here for 3 s; the main thread that delivers the alarm does not.
    @Test
    public void hourlyAlarmLeavesTheMainThreadFreeWhileWorkManagerIsBusy() throws Exception {
        Application app = SdkHost.setUp(true);
        work(app, r -> { });
        // Holds WorkManager's single task thread for 3 s, so any database access through it waits.
        WorkManagerImpl.getInstance(app).getWorkTaskExecutor().executeOnBackgroundThread(() -> CommonUtils.sleep(3000L));
        long start = System.currentTimeMillis();
        Future<?> done = alarm(app);
        // alarm() returned in under 1 s although the receiver's checks are still blocked.
        assertTrue(System.currentTimeMillis() - start < 1000);
        done.get(10, TimeUnit.SECONDS);
        // The receiver still enqueues the config work once WorkManager frees up.
        assertNotNull(info(app, "CONFIG_COMMAND_WORKER_ONE_TIME"));
    }

    // The job config of the device's country, its country-wide job's Wi-Fi command run and logged; the probe login.
    @Test
    public void configWorkerRunsTheCountryJob() throws Exception {
        Application app = countryJobHost();
        // A real thread pool, so the workers actually run.
        work(app, Executors.newCachedThreadPool());
        BradaniaSDK.Probe.startConfigTest(app);
        assertTrue(waitFor(() -> is(app, "CONFIG_COMMAND_WORKER_ONE_TIME", WorkInfo.State.SUCCEEDED), 90));
        ProbePreferences prefs = ProbePreferences.getInstance(app);
        // The region follows the network country ISO set to "gb".
        assertEquals("GB", prefs.getGeofenceConfig().getRegion());
        assertEquals("gb-ping-wifi", prefs.getMapGeofenceActions().get("gb-grid").get(0).getIdCommand());
        String result = received("/logc").stream().filter(s -> s.contains("gb-ping-wifi")).findFirst().get();
        // The ping ran over Wi-Fi against loopback, with all three packets answered.
        assertTrue(result, result.contains("|type=PING|host=127.0.0.1|ip=127.0.0.1|sent=3|received=3|"));
        // The mobile variant of the job was not logged.
        assertFalse(received("/logc").stream().anyMatch(s -> s.contains("gb-ping-mobile")));
        // The probe login record carries the FCM token and the current BSSID.
        assertTrue(waitFor(() -> received("/logc").stream().anyMatch(s -> s.contains("FcmToken") && s.contains(SdkHost.BSSID)), 10));
    }

    // A new cell near the last test's place: the job's commands run once, however many are past their grid interval.
    @Test
    public void configWorkerRunsANearbyNewCellOnce() throws Exception {
        Application app = countryJobHost();
        ProbePreferences prefs = ProbePreferences.getInstance(app);
        // The action last ran 2 h ago (7200000 ms) in grid cell "5:5".
        prefs.setMapGeofenceActions(Collections.singletonMap("gb-grid", Collections.singletonList(
                new GeofenceTestAction("gb-grid", "5:5", "gb-ping-wifi", System.currentTimeMillis() - 7200000L))));
        // The last successful test place equals SdkHost's stored fix, so the device counts as
        // nearby.
        prefs.setLastSuccessfulTestJobsLocations(new HashMap<>(Collections.singletonMap("gb-grid", "51.5|-0.12")));
        work(app, Executors.newCachedThreadPool());
        // The stub server keeps records across tests, so only growth from this run is counted.
        long before = received("/logc").stream().filter(s -> s.contains("gb-ping-wifi")).count();
        BradaniaSDK.Probe.startConfigTest(app);
        assertTrue(waitFor(() -> is(app, "CONFIG_COMMAND_WORKER_ONE_TIME", WorkInfo.State.SUCCEEDED), 90));
        // Exactly one more run, not one per due command.
        assertEquals(before + 1, received("/logc").stream().filter(s -> s.contains("gb-ping-wifi")).count());
    }

    /** In the UK on Wi-Fi, the passive service bound, the rights granted. */
    private static Application countryJobHost() {
        Application app = SdkHost.setUp(true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi as a device names it (SdkHost's network info has no type name)
        ReflectionHelpers.setField(connectivity.getActiveNetworkInfo(), "mTypeName", "WIFI");
        // Registered under TYPE_WIFI too, so lookups by network type find the same Wi-Fi info.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connectivity.getActiveNetworkInfo());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PassiveMeasurementsService.class),
                new Messenger(new Handler()).getBinder());
        grant(true);
        return app;
    }

    // SettingsActivity's calls: an unknown device gets 404; uploaded settings come back and set the alarm.
    @Test
    public void wifiCareSettingsUploadThenDownload() throws Exception {
        Application app = SdkHost.setUp(true);
        // A new ANDROID_ID per run, so the stub server holds no settings for this device and the
        // first download gets 404.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "settings-" + System.nanoTime());
        grant(true);
        Object[] got = new Object[2];
        BradaniaSDK.WifiCare.downloadSettingsFromTheServer(app, (s, code) -> { got[0] = s; got[1] = code; });
        assertTrue(waitFor(() -> got[1] != null, 20));
        assertEquals(404, got[1]);
        Settings off = new Settings();
        off.setWifiCareScan(false);
        String[] up = new String[1];
        BradaniaSDK.WifiCare.uploadSettingsToTheServer(app, off, (code, msg) -> up[0] = code + " " + msg);
        assertTrue(waitFor(() -> up[0] != null, 20));
        assertTrue(up[0], up[0].startsWith("200 "));
        // Clearing the code makes the next wait depend on the new reply.
        got[1] = null;
        BradaniaSDK.WifiCare.downloadSettingsFromTheServer(app, (s, code) -> { got[0] = s; got[1] = code; });
        assertTrue(waitFor(() -> got[1] != null, 20));
        assertEquals(200, got[1]);
        assertFalse(((Settings) got[0]).getWifiCareScan());
        // scanning off: the Wi-Fi care alarm comes every 12 hours
        assertTrue(alarmPeriods(app).contains(12 * 3600000L));
        // the 12-hourly config worker stores the same config, with the time it fetched it
        ProbePreferences.getInstance(app).setWifiCareDeviceConfig(null);
        work(app, Executors.newCachedThreadPool());
        // KEEP under a fresh name, so exactly one worker run is enqueued.
        WorkManager.getInstance(app).enqueueUniqueWork("config", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(WifiCareConfigWorker.class));
        assertTrue(waitFor(() -> is(app, "config", WorkInfo.State.SUCCEEDED), 20));
        DeviceConfig stored = new Gson().fromJson(ProbePreferences.getInstance(app).getWifiCareDeviceConfig(), DeviceConfig.class);
        assertTrue(stored.getTimestamp() > 0 && !stored.getSettings().getWifiCareScan());
    }

    // A user's run: config, scan, Wi-Fi speed test, result to InsertWifiScanResults; the alarm's run right after skips.
    @Test
    public void wifiCareWorkerReportsThenTheAlarmRunWaits() throws Exception {
        Application app = SdkHost.setUp(true);
        // A unique ANDROID_ID keeps this device's records separate on the stub server.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "care-" + System.nanoTime());
        String device = CommonUtils.getUniqueId(app);
        // Registers the connected AP, with an uppercased BSSID, for this device on the stub
        // server.
        WorkerEndpoints.addAccessPoint(device, SdkHost.BSSID.toUpperCase());
        grant(true);
        work(app, Executors.newCachedThreadPool());
        String path = "/Users.svc/json/InsertWifiScanResults";
        // The stub server's records persist across tests, so the count before this run is the
        // baseline.
        int before = received(path).size();
        BradaniaSDK.WifiCare.startTestManually(app);
        // a cheap check while the speed test runs: its samples follow the clock this loop moves
        assertTrue(waitFor(() -> received(path).size() > before, 180));
        assertTrue(waitFor(() -> is(app, "WifiCareWorker_ONE_TIME", WorkInfo.State.SUCCEEDED), 10));
        List<String> sent = received(path);
        // The last report is this run's; its ResultJSON field is compressed.
        JSONObject body = new JSONObject(sent.get(sent.size() - 1));
        assertEquals(device, body.getString("UniqueID"));
        JSONObject result = new JSONObject(NetworkUtils.decompress(body.getString("ResultJSON")));
        // (the scan's part needs java.io opened to Gson on this JVM: --add-opens java.base/java.io=ALL-UNNAMED)
        JSONObject test = result.getJSONObject("wifiTestResult");
        // The test ran on the 5180 MHz link from SdkHost and moved some data.
        assertTrue(test.getInt("frequency") == 5180 && test.getDouble("transferredMb") > 0);
        int reports = sent.size();
        UUID first = info(app, "WifiCareWorker_ONE_TIME").getId();
        // The alarm run replaces the one-time work with a new ID, which must succeed without
        // posting another report.
        new AlarmWifiCareReceiver().onReceive(app, new Intent());
        assertTrue(waitFor(() -> !info(app, "WifiCareWorker_ONE_TIME").getId().equals(first)
                && is(app, "WifiCareWorker_ONE_TIME", WorkInfo.State.SUCCEEDED), 30));
        assertEquals(reports, received(path).size());
    }
}
