/*
 * Robolectric tests that drive the app's screens against a stub HTTP server: splash to intro to
 * test, the results screen with its remote-access polling, remote control, settings, Wi-Fi care
 * and the web view pages. Each test builds its own activities. Several tests first set static
 * fields of TestActivity (scanCode, wifiConfig) or entries in the stub endpoint maps, so these
 * must be in place before the screen is created. Asynchronous work is awaited with waitFor, which
 * keeps the main looper idling between polls. The assertions read codes and statuses back from the
 * stub's static maps.
 */
package com.bradania.wifiscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.SdkHost;
import com.bradania.android.sdk.Tests.AppProfile;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.wifiscan.Activities.*;
import com.bradania.wifiscan.Model.WifiConfig;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;
import com.renledex.android.fing.engine.FingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.function.Supplier;

import stubserver.AppEndpoints;
import stubserver.StubServer;
import stubserver.WorkerEndpoints;

/**
 * Every test runs with the LocationOn shadow in place, so location-settings checks made through
 * SettingsClient succeed without a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.LocationOn.class)
public class ScreensTest {

    /** The host's Play services answer that the location settings are fine. */
    @Implements(SettingsClient.class)
    public static class LocationOn {
        @Implementation
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            // Returned as an already completed, successful task, so callers get their answer at
            // once.
            return Tasks.forResult(new LocationSettingsResponse());
        }
    }

    /**
     * Runs before each test so that every request the screens make has a server to answer it.
     */
    @Before
    public void server() { StubServer.start(); }

    /**
     * Polls the supplier up to 300 times, about 15 seconds in all. Before each try it idles the
     * main looper so posted callbacks and UI updates run, and it sleeps 50 ms between tries. A
     * value counts as ready when it is non-null and not Boolean.FALSE, so a Boolean condition
     * returns TRUE and an object supplier returns its first non-null object. If every try fails,
     * it throws AssertionError instead of returning.
     */
    static <T> T waitFor(Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Joins the text of the six code TextViews in order, so the screen's code can be compared with
     * a string such as "TST234".
     */
    static String code(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.textView_code1, R.id.textView_code2, R.id.textView_code3, R.id.textView_code4, R.id.textView_code5, R.id.textView_code6})
            sb.append(((TextView) a.findViewById(id)).getText());
        return sb.toString();
    }

    /**
     * The splash screen puts the stub's configuration, whose clientId is 100, into
     * TestActivity.wifiConfig and starts the intro screen. The intro is then built from that
     * intent, and its start button becomes enabled once a code has been generated. The stub
     * records each generated code at status 200 (issued, not used yet), and the last assertion
     * checks this for the code the app kept.
     */
    @Test
    public void splashOpensIntroWithGeneratedCode() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Integer.valueOf(100), TestActivity.wifiConfig.getClientId());
        Activity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        waitFor(() -> intro.findViewById(R.id.button_startTest).isEnabled());
        assertEquals(Integer.valueOf(200), AppEndpoints.codes.get(TestActivity.scanCode));
    }

    /**
     * The code arrives in a view link's wifiScanCode query. It is put in the stub's map at 200
     * beforehand, so CheckWifiScanCode answers 200 rather than the 700 given for codes the stub
     * never issued. Before the click, the active network is set to a connected Wi-Fi network and
     * both location permissions are granted. After the test screen starts, the test waits until
     * the app's UpdateWifiScanCode call has left status 500 for the code in the stub.
     */
    @Test
    public void linkCodeIsCheckedAndStartOpensTest() throws Exception {
        AppEndpoints.codes.put("LNK234", 200);
        Activity intro = Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://web.vendor.example/?wifiScanCode=LNK234"))).setup().get();
        waitFor(() -> intro.findViewById(R.id.button_startTest).isEnabled());
        assertEquals("LNK234", TestActivity.scanCode);
        ConnectivityManager cm = (ConnectivityManager) intro.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(intro.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        intro.findViewById(R.id.button_startTest).performClick();
        Intent next = waitFor(() -> shadowOf(intro).getNextStartedActivity());
        assertEquals(TestActivity.class.getName(), next.getComponent().getClassName());
        waitFor(() -> Integer.valueOf(500).equals(AppEndpoints.codes.get("LNK234")));
    }

    /**
     * Runs a whole test. The engine service is bound through Robolectric, the Wi-Fi address is set
     * to loopback, and the static code and configuration are assigned before the activity is
     * created, which shows the code at once. The stub configuration has download and upload URLs
     * but no report URL. The run therefore ends on the "sending results" status with a toast from
     * the failed POST, and the activity finishes.
     */
    @Test
    public void testRunsItsChainToTheWithheldReportUrl() throws Exception {
        Application app = SdkHost.setUp(true);  // Wi-Fi whose gateway, like this device, is this machine
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Gives the Wi-Fi connection info the loopback address as the device's own address.
        shadowOf(app.getSystemService(WifiManager.class).getConnectionInfo()).setInetAddress(InetAddress.getLoopbackAddress());
        Intent engine = new Intent(app, FingService.class);
        // Binding an intent for the engine service returns the binder of a service built here, so
        // the activity's bindService call connects inside the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(engine, new ComponentName(app, FingService.class),
                Robolectric.setupService(FingService.class).onBind(engine));
        TestActivity.scanCode = "TST234";
        TestActivity.wifiConfig = new Gson().fromJson(AppEndpoints.config, WifiConfig.class);
        Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals("TST234", code(test));
        assertTrue(SdkHost.waitFor(test::isFinishing, 120));
        // The speed test must have requested the download path on its way to finishing.
        assertFalse(SdkHost.received("GET /speedtest/download").isEmpty());
        assertEquals(app.getString(R.string.sending_results), ((TextView) test.findViewById(R.id.textView_statusBelowProgressBar)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Net::POST: not a URL"));
    }

    /**
     * A test screen destroyed during its wait must end its timeout thread. The private
     * timeoutThread field is read by reflection right after setup, while the thread is still
     * alive.
     */
    @Test
    public void destroyedTestStopsItsTimeout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent engine = new Intent(app, FingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(engine, new ComponentName(app, FingService.class),
                Robolectric.setupService(FingService.class).onBind(engine));
        TestActivity.scanCode = "TMO234";
        ActivityController<TestActivity> run = Robolectric.buildActivity(TestActivity.class).setup();
        Field field = TestActivity.class.getDeclaredField("timeoutThread");
        field.setAccessible(true);
        Thread timeout = (Thread) field.get(run.get());
        assertTrue(timeout.isAlive());
        run.pause().stop().destroy();  // the system ends the screen during the five-minute wait
        // Gives the thread up to five seconds to stop after destroy before the check.
        timeout.join(5000);
        assertFalse(timeout.isAlive());
        BradaniaSDK.SpeedTest.interruptTest();  // the run itself goes on past its screen: ended here, not in a later test
        // Passes once no live thread has a frame in the SDK's SpeedTestRunner class, so no speed
        // test keeps running into the next test.
        assertTrue(waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith("com.bradania.android.sdk.speedtest.SpeedTestRunner"))));
    }

    /**
     * A code is saved in Hawk as the latest unshown result, with status 600 (completed) in the
     * stub, so the intro screen starts the results screen straight away, with no polling.
     * requestRouterAccess makes the stub answer 416 to the next report of status 1 for the code.
     * The results screen must then start the remote-control screen for a result with request code
     * 1234. After RESULT_OK, the status it reports must drop to 0 (ended).
     */
    @Test
    public void unseenResultOpensResultsWhichPollsForRemoteAccess() throws Exception {
        // Hawk is built here so the key can be stored and read below.
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        AppEndpoints.codes.put("RES234", 600);
        Hawk.put("HAWK_LATEST_NOT_SHOWN_TEST_RESULT_CODE_KEY", "RES234");
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(ResultsActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        AppEndpoints.requestRouterAccess("RES234");
        Activity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        // Setting up the results screen deletes the key.
        assertNull(Hawk.get("HAWK_LATEST_NOT_SHOWN_TEST_RESULT_CODE_KEY"));
        assertEquals("RES234", code(results));
        results.findViewById(R.id.button_viewResult).performClick();
        assertTrue(shadowOf(results).getNextStartedActivity().getStringExtra("URL").startsWith("https://web.vendor.example/scan-flow/RES234?customerDeviceID="));
        // Each poll takes the next start-for-result. One with another request code gives null, so
        // the poll goes on.
        Intent remote = waitFor(() -> {
            ShadowActivity.IntentForResult r = shadowOf(results).getNextStartedActivityForResult();
            return r != null && r.requestCode == 1234 ? r : null; }).intent;
        assertEquals(RemoteControlWebViewActivity.class.getName(), remote.getComponent().getClassName());
        shadowOf(results).receiveResult(remote, Activity.RESULT_OK, null);
        waitFor(() -> Integer.valueOf(0).equals(AppEndpoints.routerAccess.get("RES234")));
    }

    /**
     * The remote-control screen loads the gateway's address over plain http, which is loopback
     * here. The first activity it starts for a result is a consent screen. Answering it with
     * RESULT_OK and an empty intent leads the app to report router access 3 (sharing) to the stub.
     * The menu button then opens a dialog whose close button finishes the screen.
     */
    @Test
    public void remoteControlShowsRouterAndReportsSharing() throws Exception {
        TestActivity.scanCode = "REM234";
        AppEndpoints.codes.put("REM234", 600);
        SdkHost.setUp(false);  // the router (gateway) is this machine
        Activity remote = Robolectric.buildActivity(RemoteControlWebViewActivity.class).setup().get();
        WebView web = remote.findViewById(R.id.webview);
        assertEquals("http://" + InetAddress.getLoopbackAddress().getHostAddress(), shadowOf(web).getLastLoadedUrl());
        Intent consent = shadowOf(remote).getNextStartedActivityForResult().intent;
        shadowOf(remote).receiveResult(consent, Activity.RESULT_OK, new Intent());
        waitFor(() -> Integer.valueOf(3).equals(AppEndpoints.routerAccess.get("REM234")));
        remote.findViewById(R.id.fab_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_menu_closeRemote).performClick();
        assertTrue(remote.isFinishing());
    }

    /**
     * The loader covers the settings screen while it loads, and again while the switch change is
     * uploaded. The upload is checked by fetching the device configuration from api.example and
     * looking for "WifiCareScan":true in it.
     */
    @Test
    public void settingsShowsAndUploadsWifiCareSwitch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Field right = AppProfile.class.getDeclaredField("wifiCare");  // this test's own licence grant
        right.setAccessible(true);
        // Forces the private wifiCare flag of the app profile to true through reflection; it is
        // set back to false once the upload has finished.
        right.set(AppProfile.getProfile(app), true);
        String id = CommonUtils.getUniqueId(app);
        // Registers an access point for this device id with the stub workers before the screen
        // loads.
        WorkerEndpoints.addAccessPoint(id, "02:00:00:00:00:01");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View loader = settings.findViewById(R.id.loaderContainner);
        waitFor(() -> loader.getVisibility() == View.GONE);
        settings.findViewById(R.id.switch_wifiCare).performClick();
        assertEquals(View.VISIBLE, loader.getVisibility());
        waitFor(() -> loader.getVisibility() == View.GONE);
        right.set(AppProfile.getProfile(app), false);
        URL config = new URL("https://api.example/Customer/GetWifiScanCustomerDeviceConfig?customerDeviceID=" + id);
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // response body as one token.
        assertTrue(new Scanner(config.openStream()).useDelimiter("\\A").next().contains("\"WifiCareScan\":true"));
    }

    /**
     * The Wi-Fi care page is loaded with the device id in its query. An error for a request that
     * is not for the main frame leaves the error overlay hidden. The older onReceivedError
     * signature, called with -2 (WebViewClient.ERROR_HOST_LOOKUP) for the page's own URL, shows
     * the overlay.
     */
    @Test
    public void wifiCareLoadsPageAndShowsErrorOverlay() throws Exception {
        Activity care = Robolectric.buildActivity(WiFiCareActivity.class).setup().get();
        WebView web = care.findViewById(R.id.webview_wifiCare);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("https://web.vendor.example/wificare?customerDeviceID="));
        // A dynamic proxy implements WebResourceRequest: isForMainFrame answers false and every
        // other method answers null.
        WebResourceRequest favicon = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? false : null);
        shadowOf(web).getWebViewClient().onReceivedError(web, favicon, new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; } });
        assertEquals(View.GONE, care.findViewById(R.id.errorPage_container).getVisibility());  // the page itself loaded
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", url);
        assertEquals(View.VISIBLE, care.findViewById(R.id.errorPage_container).getVisibility());
        care.findViewById(R.id.button_menuSettings).performClick();  // the drawer's menu
        assertEquals(SettingsActivity.class.getName(), shadowOf(care).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With a "URL" extra the page loads exactly that address. Without one, the activity finishes
     * during setup and its web view loads nothing.
     */
    @Test
    public void webViewLoadsGivenUrlAndClosesWithoutOne() throws Exception {
        Activity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("URL", "https://web.vendor.example/scan-flow/ABC234")).setup().get();
        assertEquals("https://web.vendor.example/scan-flow/ABC234", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        Activity none = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertNull(shadowOf((WebView) none.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Both the Wi-Fi care view and the plain web view answer a certificate error with a dialog
     * that has no visible positive button. Pressing its negative button cancels the
     * SslErrorHandler and never lets the load proceed.
     */
    @Test
    public void certificateErrorCancelsThePage() throws Exception {
        Activity care = Robolectric.buildActivity(WiFiCareActivity.class).setup().get();
        Activity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("URL", "https://web.vendor.example/scan-flow/ABC234")).setup().get();
        for (WebView web : new WebView[]{care.findViewById(R.id.webview_wifiCare), page.findViewById(R.id.webview)}) {
            SslErrorHandler handler = new SslErrorHandler();
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED,
                    new SslCertificate("web.vendor.example", "self-signed", "", ""), shadowOf(web).getLastLoadedUrl()));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling lets any work posted by the click run before the handler is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(handler).wasCancelCalled());
            assertFalse(shadowOf(handler).wasProceedCalled());
        }
    }
}
