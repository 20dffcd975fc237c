/*
 * Robolectric tests that drive whole speed-test runs through the SDK's public SpeedTest calls
 * against SdkHost's stub, then check the listener's callback order, the result figures and what
 * the stub received. Each test installs a dynamic-proxy listener through listen(). That listener
 * records every callback name in events, keeps the onTestFinished argument in result and calls the
 * onDownloadStarted hook. run() wraps listen() and then waits first for the result and then for a
 * new /logs upload. grant() sets AppProfile's static licence fields, and revoke() clears them
 * after every test, so rights never carry into the next test in the same JVM.
 */
package com.bradania.android.sdk.Tests;

import static com.bradania.android.sdk.SdkHost.received;
import static com.bradania.android.sdk.SdkHost.sum;
import static com.bradania.android.sdk.SdkHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.SdkHost;
import com.bradania.android.sdk.speedtest.NetworkHelper;
import com.bradania.android.sdk.speedtest.SpeedTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestManagerTest {

    /**
     * Callback names in call order, repeats included; the proxy adds to the list while holding its
     * lock, and run() later collapses repeats.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One-element holder so the proxy's lambda can store the onTestFinished argument; it stays
     * null until a run finishes, which is what run() waits on.
     */
    private final Object[] result = new Object[1];
    /**
     * Called each time onDownloadTestStarted fires; it does nothing unless a test swaps in an
     * action for the start of the download stage, such as changing Wi-Fi state or interrupting the
     * run.
     */
    private Runnable onDownloadStarted = () -> {};

    /** The rights a licence would grant, given through this test's own call. */
    private static void grant(Application app) {
        // Profile id 7 is what the server-list request must carry as Client.Id, which
        // serverSelection checks; before grant runs, getBestServer answers null.
        AppProfile.profileId = 7;
        AppProfile.getProfile(app).serversUrl = "https://speedtest.example/speedtest/servers";
        // Turns on the result save that listedServerRunSavesResult finds at
        // /TakenTests.svc/json/SaveMobileTakenTest.
        AppProfile.getProfile(app).saveTakenTest = true;
    }

    @After
    public void revoke() {
        // Runs after every test, passed or failed, so later tests start with profile id 0, no
        // servers URL and no save.
        AppProfile.profileId = 0;
        AppProfile.getProfile(null).serversUrl = null;
        AppProfile.getProfile(null).saveTakenTest = false;
    }

    /** Starts a test as BradaniaSDK's callers do; gives its result once the log upload reached /logs. */
    private SpeedTestResult run(Runnable start) throws Exception {
        // Baseline count, so the later wait is satisfied only by this run's own /logs upload.
        int logs = received("/logs").size();
        listen();
        start.run();
        // Ends on a result or on any callback named with Error, Interrupted or Failed; in the
        // failure case the event-order check below fails and shows the events that did arrive.
        assertTrue(waitFor(() -> result[0] != null || events.toString().matches(".*(Error|Interrupted|Failed).*"), 90));
        // The LinkedHashSet drops repeats, such as many progress calls, and keeps first-seen
        // order; onTestWarning is cut out so its presence or position never matters.
        assertEquals("[onTestStarted, onFindingBestServerStarted, onPingStarted, onPingFinished, onDownloadTestStarted, "
                + "onDownloadTestProgress, onDownloadTestFinished, onUploadTestStarted, onUploadTestProgress, "
                + "onUploadTestFinished, onTestFinished]", new LinkedHashSet<>(events).toString().replace(", onTestWarning", ""));
        // The upload is awaited separately, for up to 60, after the result has arrived.
        assertTrue(waitFor(() -> received("/logs").size() > logs, 60));
        SpeedTestResult r = (SpeedTestResult) result[0];
        // Each stage must report a positive figure, so a stage that measured nothing fails the
        // run.
        assertTrue(r.getPing() > 0 && r.getDownloadSpeed() > 0 && r.getUploadSpeed() > 0);
        return r;
    }

    private void listen() {
        // One reflection Proxy handler implements every SpeedTestListener method, so the test
        // needs no list of the interface's methods; returning null suits callbacks used as void.
        BradaniaSDK.SpeedTest.setOnSpeedTestListener((SpeedTestListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SpeedTestListener.class}, (proxy, m, args) -> {
                    synchronized (events) { events.add(m.getName()); }
                    // args[0] is the run's SpeedTestResult; a second onTestFinished would
                    // overwrite it.
                    if (m.getName().equals("onTestFinished")) result[0] = args[0];
                    // The hook runs on whatever thread delivers this callback, so it acts in the
                    // middle of the run.
                    if (m.getName().equals("onDownloadTestStarted")) onDownloadStarted.run();
                    return null;
                }));
    }

    // A custom test (Server Id 0): the figures come from the bytes the stub streamed and counted.
    @Test
    public void customUrlsRunAndLogUpload() throws Exception {
        Application app = SdkHost.setUp(false);
        String url = "https://speed.cdn-test.example/speedtest/custom";
        // Both custom URLs share one base: the stub serves .bin to GET requests and takes POSTs at
        // .php, and the sums below count those bytes.
        SpeedTestResult r = run(() -> BradaniaSDK.SpeedTest.startTest(app, url + ".bin", url + ".php"));
        assertEquals(0, (int) r.getServer().Id);
        // sum totals the bytes the stub recorded for that request line, and the reported MB times
        // 1024*1024 must be covered within 1%; for example, 2.0 MB needs at least 2,076,180 bytes.
        assertTrue(sum("GET /speedtest/custom.bin") >= r.getDownloadTransferredMb() * 1024 * 1024 * 0.99);
        assertTrue(sum("POST /speedtest/custom.php") >= r.getUploadTransferredMb() * 1024 * 1024 * 0.99);
        // The newest /logs entry belongs to this run, because run() waited for the count to rise
        // past its baseline.
        String log = received("/logs").get(received("/logs").size() - 1);
        assertTrue(log, log.contains("ServerID=0|") && log.contains("custom.php\""));
    }

    // Behind the licence gate: server lookup, the nearest listed server located by the CDN trace,
    // the test, the result save and its user info.
    @Test
    public void listedServerRunSavesResult() throws Exception {
        Application app = SdkHost.setUp(false);
        // The operator name the after-test user info must report as provider.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Stub Mobile");
        grant(app);
        String[] user = new String[2];
        // The listener receives the client's IP and provider after the test; both are expected to
        // be the loopback address and the name set above.
        BradaniaSDK.SpeedTest.setAfterTestUserInfoListener((ip, provider) -> { user[0] = ip; user[1] = provider; });
        SpeedTestResult r = run(() -> BradaniaSDK.SpeedTest.startTest(app));
        assertEquals("speed.cdn-test.example", r.getServer().Domain);
        assertEquals("London, United Kingdom", r.getServer().printInfo());
        // User info arrives apart from the result, so it gets its own wait.
        assertTrue(waitFor(() -> user[0] != null, 20));
        assertArrayEquals(new String[]{InetAddress.getLoopbackAddress().getHostAddress(), "Stub Mobile"}, user);
        String saved = received("/TakenTests.svc/json/SaveMobileTakenTest").get(0);
        // The save stores download speed in kbps, as getDownloadSpeed times 1000 truncated to an
        // int; for example, 12.3456 becomes 12345.
        assertTrue(saved, saved.contains("\"Download\":{\"speedInKbps\":" + (int) (r.getDownloadSpeed() * 1000) + "}"));
    }

    // The gate answers no server; with rights the best server comes back. A failed ping never wins.
    @Test
    public void serverSelection() throws Exception {
        Application app = SdkHost.setUp(false);
        Server up = new Server(), down = new Server();
        up.Domain = "speedtest.example";
        down.Domain = "down.example";
        // With down.example's ping failing, up must come back as the nearest server.
        assertSame(up, NetworkHelper.getNearestServer(Arrays.asList(up, down)));
        // Servers are one by Id: one without an Id is no other server, and a set keeps one per Id.
        assertFalse(up.equals(down) || up.equals(null) || up.equals(up.Domain));
        // Seeded with up, so the wait can tell the callback has run even when it delivers null.
        Server[] best = {up};
        BradaniaSDK.SpeedTest.getBestServer(app, s -> best[0] = s);
        assertTrue(waitFor(() -> best[0] != up, 20));
        // Without the rights set by grant, the lookup answers no server.
        assertNull(best[0]);
        grant(app);
        BradaniaSDK.SpeedTest.getBestServer(app, s -> best[0] = s);
        assertTrue(waitFor(() -> best[0] != null, 20));
        assertEquals("GB", best[0].Location.CountryCode);
        Server same = new Server();
        // copy makes a second object with the same Id, and the set then holds one entry, since
        // equality goes by Id.
        same.copy(best[0]);
        assertEquals(1, new LinkedHashSet<>(Arrays.asList(best[0], same)).size());
        // The lookup request carries the profile id set by grant.
        assertTrue(received("/speedtest/servers").get(0).contains("\"Client\":{\"Id\":7,\"LicenseId\":267}"));
    }

    // A listed server the user picked, in Zürich: the workers leave the process-wide TLS settings as
    // they were, the Wi-Fi monitor reads each RSSI sample afresh (the signal drops once the download
    // starts), and the log carries the city's name intact.
    @Test
    public void chosenServerRunKeepsTlsAndSendsLiveSamples() throws Exception {
        Application app = SdkHost.setUp(false);
        // Taken before the run, so the identity check afterwards shows the process-wide default
        // factory was not replaced.
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        Server zurich = new Server();
        zurich.Id = 2;
        zurich.Domain = "speedtest.example";
        zurich.Scheme = "https";
        zurich.Script = "php";
        zurich.DownloadFolderPath = zurich.UploadFolderPath = "/speedtest/";
        // Location is an inner class, so it is created through the Server instance.
        zurich.Location = zurich.new Location();
        zurich.Location.City = "Zürich";
        zurich.Location.Country = "Switzerland";
        // A second Wi-Fi reading for the same BSSID but at RSSI -70, to be installed once the
        // download starts.
        WifiInfo weaker = ShadowWifiInfo.newInstance();
        shadowOf(weaker).setBSSID(SdkHost.BSSID);
        shadowOf(weaker).setRssi(-70);
        shadowOf(weaker).setLinkSpeed(2402);
        // The swap happens at onDownloadTestStarted, so a monitor that kept its first reading
        // would never report -70.
        onDownloadStarted = () -> shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(weaker);
        SpeedTestResult r = run(() -> BradaniaSDK.SpeedTest.startTest(app, zurich));
        assertSame(tls, HttpsURLConnection.getDefaultSSLSocketFactory());
        // Finding -70 among the samples shows the RSSI was sampled after the swap.
        assertTrue(r.getRSSISamples().toString(), r.getRSSISamples().contains(-70));
        String log = received("/logs").get(received("/logs").size() - 1);
        // The ü in Zürich must reach the log unchanged, next to the server Id.
        assertTrue(log, log.contains("\"TestResult\":\"Time=") && log.contains("|Server=Zürich, Switzerland|ServerID=2|"));
    }

    // A stop in the download stage ends the run's Wi-Fi monitor and router ping with it.
    @Test
    public void stopInDownloadStageEndsSamplers() throws Exception {
        Application app = SdkHost.setUp(false);
        // Interrupts the run from inside the download-started callback.
        onDownloadStarted = BradaniaSDK.SpeedTest::interruptTest;
        // listen is called directly, because run() would demand a finished result.
        listen();
        String url = "https://speed.cdn-test.example/speedtest/custom";
        BradaniaSDK.SpeedTest.startTest(app, url + ".bin", url + ".php");
        assertTrue(waitFor(() -> events.contains("onTestInterrupted"), 60));
        // Polls every live thread's stack frames until none is in a nested class of
        // SpeedTestRunner, meaning its samplers ended with the stop.
        assertTrue(waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(SpeedTestRunner.class.getName() + "$")), 20));
    }
}
