/*
 * Prepares the shared Robolectric environment for the SDK tests and offers small helpers to read
 * what the stub server received. setUp starts the stub server, grants network and Wi-Fi
 * permissions, and points the Wi-Fi gateway at loopback. It also makes the connected access point
 * appear in the scan list and stores a fresh location fix in ProbePreferences. waitFor polls a
 * condition while moving the main looper's clock along with wall time, so delayed SDK callbacks
 * fire during the wait. received and sum read StubServer.received, keyed by path.
 */
package com.bradania.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.bradania.android.sdk.util.ProbePreferences;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.StubServer;

/** The SDK tests' host: stub server up (its SSDP setting included), a Wi-Fi whose gateway is this machine, a recent location fix. */
public class SdkHost {

    /**
     * The connection info and the single scan result share this BSSID, so code matching the
     * current AP against the scan list finds it.
     */
    public static final String BSSID = "02:00:00:00:00:01";

    /** wifiActive: Wi-Fi is the active network (else Robolectric's default mobile one). */
    public static Application setUp(boolean wifiActive) {
        // The server is started before any SDK call can reach it.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        InetAddress self = InetAddress.getLoopbackAddress();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ByteBuffer.wrap(self.getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(BSSID);
        // WifiInfo reports SSIDs wrapped in quotes while ScanResult.SSID is bare, so the two
        // fields differ by the quotes.
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setRssi(-50);
        shadowOf(info).setLinkSpeed(2402);
        // The frequency matches the scan result's, keeping the connected AP and the scanned AP
        // consistent.
        shadowOf(info).setFrequency(5180);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult ap = new ScanResult();
        ap.BSSID = BSSID;
        ap.SSID = "Home";
        ap.frequency = 5180;
        ap.level = -50;
        ap.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        // With false, nothing is overridden and Robolectric's default active network stays in
        // place.
        if (wifiActive) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        Location fix = new Location("fused");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(12);
        // Stamped with the current time so the stored fix counts as recent.
        fix.setTime(System.currentTimeMillis());
        ProbePreferences.getInstance(app).saveLocation(fix);
        return app;
    }

    /** Runs the main looper, its clock kept in step with real time, until done or the timeout. */
    public static boolean waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        // Both clocks are sampled at the start, so each step can compare real elapsed time with
        // how far the looper's clock has already moved.
        long start = System.currentTimeMillis(), clock = SystemClock.uptimeMillis();
        while (!done.getAsBoolean()) {
            long real = System.currentTimeMillis() - start;
            // Times out on wall time, not looper time, and reports failure by returning false
            // instead of throwing.
            if (real > seconds * 1000L) return false;
            Thread.sleep(10);
            // Advances the looper only by the gap between real elapsed time and uptime already
            // elapsed. For example, after 250 ms real with uptime up 100 ms, it idles 150 ms.
            // max(0, …) stops a negative step when the looper is already ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, clock + real - SystemClock.uptimeMillis())));
        }
        // Once the condition holds, tasks already due still run, so their effects are visible to
        // the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** What the stub server recorded under the key (empty when nothing). */
    public static List<String> received(String key) {
        // Returns the shared empty list when the key is absent, never null.
        return StubServer.received.getOrDefault(key, Collections.emptyList());
    }

    /**
     * Adds up the recorded values as longs: an empty record gives 0, and a non-numeric entry makes
     * Long.parseLong throw.
     */
    public static long sum(String key) {
        long total = 0;
        for (String n : received(key)) total += Long.parseLong(n);
        return total;
    }
}
