package com.bradania.android.sdk.Tests;

import static com.bradania.android.sdk.SdkHost.received;
import static com.bradania.android.sdk.SdkHost.sum;
import static com.bradania.android.sdk.SdkHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.SdkHost;
import com.bradania.android.sdk.speedtest.NetworkHelper;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestManagerTest {

    private final List<String> events = new ArrayList<>();
    private final Object[] result = new Object[1];

    /** The rights a licence would grant, given through this test's own call. */
    private static void grant(Application app) {
        AppProfile.profileId = 7;
        AppProfile.getProfile(app).serversUrl = "https://speedtest.example/speedtest/servers";
        AppProfile.getProfile(app).saveTakenTest = true;
    }

    @After
    public void revoke() {
        AppProfile.profileId = 0;
        AppProfile.getProfile(null).serversUrl = null;
        AppProfile.getProfile(null).saveTakenTest = false;
    }

    /** Starts a test as BradaniaSDK's callers do; gives its result once the log upload reached /logs. */
    private SpeedTestResult run(Runnable start) throws Exception {
        int logs = received("/logs").size();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener((SpeedTestListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SpeedTestListener.class}, (proxy, m, args) -> {
                    synchronized (events) { events.add(m.getName()); }
                    if (m.getName().equals("onTestFinished")) result[0] = args[0];
                    return null;
                }));
        start.run();
        assertTrue(waitFor(() -> result[0] != null || events.toString().matches(".*(Error|Interrupted|Failed).*"), 90));
        assertEquals("[onTestStarted, onFindingBestServerStarted, onPingStarted, onPingFinished, onDownloadTestStarted, "
                + "onDownloadTestProgress, onDownloadTestFinished, onUploadTestStarted, onUploadTestProgress, "
                + "onUploadTestFinished, onTestFinished]", new LinkedHashSet<>(events).toString().replace(", onTestWarning", ""));
        assertTrue(waitFor(() -> received("/logs").size() > logs, 60));
        SpeedTestResult r = (SpeedTestResult) result[0];
        assertTrue(r.getPing() > 0 && r.getDownloadSpeed() > 0 && r.getUploadSpeed() > 0);
        return r;
    }

    // A custom test (Server Id 0): the figures come from the bytes the stub streamed and counted.
    @Test
    public void customUrlsRunAndLogUpload() throws Exception {
        Application app = SdkHost.setUp(false);
        String url = "https://speed.cdn-test.example/speedtest/custom";
        SpeedTestResult r = run(() -> BradaniaSDK.SpeedTest.startTest(app, url + ".bin", url + ".php"));
        assertEquals(0, (int) r.getServer().Id);
        assertTrue(sum("GET /speedtest/custom.bin") >= r.getDownloadTransferredMb() * 1024 * 1024 * 0.99);
        assertTrue(sum("POST /speedtest/custom.php") >= r.getUploadTransferredMb() * 1024 * 1024 * 0.99);
        String log = received("/logs").get(received("/logs").size() - 1);
        assertTrue(log, log.contains("ServerID=0|") && log.contains("custom.php\""));
    }

    // Behind the licence gate: server lookup, the nearest listed server located by the CDN trace,
    // the test, the result save and its user info.
    @Test
    public void listedServerRunSavesResult() throws Exception {
        Application app = SdkHost.setUp(false);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Stub Mobile");
        grant(app);
        String[] user = new String[2];
        BradaniaSDK.SpeedTest.setAfterTestUserInfoListener((ip, provider) -> { user[0] = ip; user[1] = provider; });
        SpeedTestResult r = run(() -> BradaniaSDK.SpeedTest.startTest(app));
        assertEquals("speed.cdn-test.example", r.getServer().Domain);
        assertEquals("London, United Kingdom", r.getServer().printInfo());
        assertTrue(waitFor(() -> user[0] != null, 20));
        assertArrayEquals(new String[]{InetAddress.getLoopbackAddress().getHostAddress(), "Stub Mobile"}, user);
        String saved = received("/TakenTests.svc/json/SaveMobileTakenTest").get(0);
        assertTrue(saved, saved.contains("\"Download\":{\"speedInKbps\":" + (int) (r.getDownloadSpeed() * 1000) + "}"));
    }

    // The gate answers no server; with rights the best server comes back. A failed ping never wins.
    @Test
    public void serverSelection() throws Exception {
        Application app = SdkHost.setUp(false);
        Server up = new Server(), down = new Server();
        up.Domain = "speedtest.example";
        down.Domain = "down.example";
        assertSame(up, NetworkHelper.getNearestServer(Arrays.asList(up, down)));
        Server[] best = {up};
        BradaniaSDK.SpeedTest.getBestServer(app, s -> best[0] = s);
        assertTrue(waitFor(() -> best[0] != up, 20));
        assertNull(best[0]);
        grant(app);
        BradaniaSDK.SpeedTest.getBestServer(app, s -> best[0] = s);
        assertTrue(waitFor(() -> best[0] != null, 20));
        assertEquals("GB", best[0].Location.CountryCode);
        assertTrue(received("/speedtest/servers").get(0).contains("\"Client\":{\"Id\":7,\"LicenseId\":267}"));
    }
}
