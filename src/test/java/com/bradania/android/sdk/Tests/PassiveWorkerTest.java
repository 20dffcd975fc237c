/*
 * Runs PassiveWorker end to end behind a granted licence in Robolectric. The test scripts
 * telephony and location changes from the test thread while the worker blocks in doWork on its own
 * thread. It then checks how the worker starts, binds and releases PassiveMeasurementsService, and
 * that stopping the service ends the PassiveThread and unregisters its phone listener. Finally it
 * runs BackupWorker and decodes the uploaded /logPM batch to verify the three rows produced. The
 * order of steps matters: the listener must be registered before state changes are delivered by
 * hand, and the waits advance the looper clock that the SDK's timers follow.
 */
package com.bradania.android.sdk.Tests;

import static android.Manifest.permission.*;
import static android.telephony.TelephonyManager.*;
import static com.bradania.android.sdk.SdkHost.received;
import static com.bradania.android.sdk.SdkHost.waitFor;
import static com.bradania.android.sdk.Workers.modules.ModulesTest.lte;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.SdkHost;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.Workers.modules.PassiveThread;
import com.bradania.android.sdk.c.config.Config;
import com.bradania.android.sdk.probe.NetworkUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PassiveWorkerTest {

    /**
     * Parameters for calling a worker's doWork directly. The background executor is Runnable::run,
     * so anything posted to it runs at once on the posting thread. The remaining collaborators are
     * null.
     */
    static WorkerParameters params() {
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
    }

    /**
     * All fixes share a longitude and differ only by latitude. Both wall time and elapsed-realtime
     * are set to now, so each fix is current when it is simulated.
     */
    static Location fix(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(13.4);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    // A run behind a granted licence: a data session on cell 101, then a call after a handover to
    // 102; the rows follow, BackupWorker uploads them, the service's stop ends the thread.
    @Test
    public void runSavesRowsThatFollowTheStatesUploadsThemAndStops() throws Exception {
        Application app = SdkHost.setUp(true);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        // Opens the licence gate for the passive worker; the finally block closes it again.
        AppProfile.getProfile(app).passiveWorker = true;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler(); // the SDK sets its CrashHandler
        try {
            ProbePreferences p = ProbePreferences.getInstance(app);
            // The config caps a worker session with maxWorkerSessionTime 5 and lists this app's
            // package in appIds. With that short cap, the worker is expected to finish on its own
            // within the 15 s wait further down.
            p.setGeofenceConfig(new Gson().fromJson("{checkInterval:3600,settings:{passiveMeasurement:{maxWorkerSessionTime:5,appIds:['"
                    + app.getPackageName() + "']}}}", Config.class));
            // Marks the config as just fetched.
            p.setConfigLastRequestTime(System.currentTimeMillis());
            ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
            tm.setNetworkType(NETWORK_TYPE_LTE);
            tm.setDataEnabled(true);
            tm.setDataState(DATA_CONNECTED);
            // The device starts on serving LTE cell 101.
            tm.setAllCellInfo(Collections.singletonList(lte(101, true, -90)));
            ServiceState inService = new ServiceState();
            inService.setState(ServiceState.STATE_IN_SERVICE);
            tm.setServiceState(inService);
            ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            ServiceController<PassiveMeasurementsService> service = Robolectric.buildService(PassiveMeasurementsService.class).create();
            // Any bindService to this component receives the created service's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PassiveMeasurementsService.class), service.get().onBind(null));
            // another signer's app declares the service with a higher version: it gets no bind, nor the unique ID
            ComponentName other = new ComponentName("com.other.app", PassiveMeasurementsService.class.getName());
            ShadowPackageManager pm = shadowOf(app.getPackageManager());
            pm.addServiceIfNotPresent(other);
            pm.addIntentFilterForService(other, new IntentFilter("com.bradania.android.sdk.passive.START_SERVICE"));
            PackageInfo otherApp = pm.getInternalMutablePackageInfo(other.getPackageName());
            // This signature differs from the test app's.
            otherApp.signatures = new Signature[]{new Signature("0102")};
            otherApp.services[0].metaData = new Bundle();
            // The higher version is declared in the service's metadata under "version".
            otherApp.services[0].metaData.putInt("version", 99999);
            // The singleton is taken before the worker starts, so the test holds the same thread
            // it later joins.
            PassiveThread thread = PassiveThread.getInstance();
            // doWork blocks for the whole session, so it runs off the test thread while the test
            // drives the states.
            Thread worker = new Thread(() -> new PassiveWorker(app, params()).doWork());
            worker.start();

            lm.simulateLocation(fix(52.5));
            // Waits until the SDK registers for phone events; only then does tm.getListener()
            // return the listener used below.
            assertTrue(waitFor(() -> tm.getEventFlags() != 0, 5));
            tm.getListener().onDataConnectionStateChanged(DATA_CONNECTED);
            // The condition never holds, so this spends 4 s of real time with the looper clock
            // kept in step, letting the data session run.
            waitFor(() -> false, 4);
            // The call starts and data drops, then the serving cell changes to 102, giving the
            // voice handover counted in the first row.
            tm.setCallState(CALL_STATE_OFFHOOK);
            tm.setDataState(DATA_DISCONNECTED);
            tm.getListener().onDataConnectionStateChanged(DATA_DISCONNECTED);
            tm.setAllCellInfo(Collections.singletonList(lte(102, true, -90)));
            waitFor(() -> false, 2);
            // The second fix arrives about 33 m north of the first (0.0003° of latitude).
            lm.simulateLocation(fix(52.5003));
            assertTrue(waitFor(() -> !worker.isAlive(), 15));
            // The worker must have started the service, bound it, and released exactly one
            // connection by the time it ended.
            assertEquals(new ComponentName(app, PassiveMeasurementsService.class), shadowOf(app).getNextStartedService().getComponent());
            assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
            // The service's low-memory callback stops it; the passive thread must then end and
            // leave no phone-event registration behind.
            service.get().onLowMemory();
            thread.join(5000);
            assertFalse(thread.isAlive());
            assertEquals(0, tm.getEventFlags());

            Location[] cached = new Location[1];
            // Reads the stored location before the upload, on a worker-style thread, then runs one
            // backup pass.
            Thread backup = new Thread(() -> {
                cached[0] = PassiveLocationHelper.getStoredLocation(app);
                new BackupWorker(app, params()).doWork();
            });
            backup.start();
            backup.join();
            // The stored location comes back from the database under the "_DB"-suffixed provider
            // name.
            assertEquals("gps_DB", cached[0].getProvider());
            // The first /logPM upload is a compressed JSON array, one object per saved row.
            JSONArray rows = new JSONArray(NetworkUtils.decompress(received("/logPM").get(0)));
            assertEquals(3, rows.length());
            // The rows in order: cell 101's session row with the handover count, cell 102's call
            // row at the first fix, and the row written at the second fix.
            JSONObject handover = rows.getJSONObject(0), fix2 = rows.getJSONObject(1), stop = rows.getJSONObject(2);
            assertEquals(101, handover.getInt("CellID"));
            assertTrue(handover.getJSONObject("PhoneState").has("state_session"));
            assertEquals(1, handover.getJSONObject("MobilityAndHOs").getInt("voiceIntraFreqHO_lte"));
            assertFalse(handover.has("DominatingNetworks"));
            assertEquals(102, fix2.getInt("CellID"));
            assertTrue(fix2.getJSONObject("PhoneState").has("state_call"));
            assertTrue(fix2.getJSONObject("DominatingNetworks").has("access_netw_lte_data"));
            assertTrue(fix2.getJSONObject("DominatingNetworks").has("access_netw_lte_voice"));
            assertTrue(fix2.getJSONObject("Throughput").has("DL_WIFI_NOACTIVE"));
            assertEquals(52.5, fix2.getJSONObject("Location").getDouble("Latitude"), 1e-6);
            assertEquals(52.5003, stop.getJSONObject("Location").getDouble("Latitude"), 1e-6);
            assertTrue(stop.getJSONObject("PhoneState").has("state_call"));
        } finally {
            // Runs even if an assertion fails, so the gate and the crash handler never carry over
            // to later tests.
            AppProfile.getProfile(app).passiveWorker = false;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
