/*
 * Tests SDK helpers on Robolectric against SdkHost's stub: connection-issue reports sent to
 * /logCI, the UPnP WAN counters, the text compression round trip, and the crash handler.
 * received(path) lists the bodies the stub got. Each report test notes that count first and reads
 * the entry at that index, so earlier reports don't interfere. The crash test replaces the
 * SecurityManager so System.exit can be caught, and it restores the old manager afterwards.
 */
package com.bradania.android.sdk.Helpers;

import static com.bradania.android.sdk.SdkHost.received;
import static com.bradania.android.sdk.SdkHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.SdkHost;
import com.bradania.android.sdk.probe.NetworkUtils;
import com.bradania.android.sdk.util.CommonUtils;
import com.crashlytics.android.Crashlytics;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    // The GDPR flag, off then on, in a GDPR country: the report reaches logCI without the device id,
    // with the Wi-Fi, the gateway found by UPnP and the country.
    @Test
    public void connectionIssueReachesLogCiUnderGdpr() throws Exception {
        Application app = SdkHost.setUp(true);
        // The country code is set in lower case and checked in the report as "GB".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
        BradaniaSDK.isGDPR(app, false);
        // The flag follows the last isGDPR call: off here, on after the next call.
        assertFalse(GdprHelper.isGdpr(app));
        BradaniaSDK.isGDPR(app, true);
        assertTrue(GdprHelper.isGdpr(app));
        int before = received("/logCI").size();
        BradaniaSDK.reportConnectionIssue(app, 2, "");
        assertTrue(waitFor(() -> received("/logCI").size() > before, 60));
        JSONObject report = new JSONObject(received("/logCI").get(before));
        // Trace: issue code 2 is reported as "SlowConnection".
        assertEquals("SlowConnection", report.getString("ConnectionIssue"));
        // With the GDPR flag on, the device id is sent as "NONE".
        assertEquals("NONE", report.getString("UniqueID"));
        assertEquals("GB", report.getString("CountryCode"));
        assertEquals(SdkHost.BSSID, report.getString("BSSID"));
        // The message argument prints the actual Router value if the prefix check fails.
        assertTrue(report.getString("Router"), report.getString("Router").startsWith("|FriendlyName=Stub gateway"));
    }

    // A scan that misses the connected access point still leaves the report its Wi-Fi fields.
    @Test
    public void connectionIssueKeepsWifiWhenTheScanMissesTheAccessPoint() throws Exception {
        Application app = SdkHost.setUp(true);
        // With no scan entries at all, the BSSID and the signal level -50 still have to reach the
        // report.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.emptyList());
        int before = received("/logCI").size();
        BradaniaSDK.reportConnectionIssue(app, 2, "");
        assertTrue(waitFor(() -> received("/logCI").size() > before, 60));
        JSONObject report = new JSONObject(received("/logCI").get(before));
        assertEquals(SdkHost.BSSID, report.getString("BSSID"));
        assertEquals(-50, report.getInt("WifiSignalLevel"));
    }

    // The gateway's WAN byte counters (the stub's are this machine's loopback counters) grow between polls.
    @Test
    public void upnpCountersFromTheGateway() throws Exception {
        Application app = SdkHost.setUp(true);
        List<String> sent = new CopyOnWriteArrayList<>(), got = new CopyOnWriteArrayList<>(), errors = new CopyOnWriteArrayList<>();
        // The callback sorts each result by code: 200 goes to sent, 100 to got and any other code
        // to errors, each stored as a string.
        UPnPInternetStats stats = new UPnPInternetStats(app, (code, res) -> (code == 200 ? sent : code == 100 ? got : errors).add("" + res));
        stats.start();
        // Waits up to 15 seconds for the thread to finish before checking for no errors and a
        // valid state.
        stats.join(15000);
        assertTrue(errors.toString(), errors.isEmpty() && stats.isValid());
        stats.collectData();
        // Two polls give two readings each. The second sent counter must exceed the first, since
        // the counters grow.
        stats.collectData();
        assertEquals(2, got.size());
        assertTrue(Long.parseLong(got.get(0)) > 0);
        assertTrue(Long.parseLong(sent.get(1)) > Long.parseLong(sent.get(0)));
    }

    // Text whose multi-byte characters straddle the 32-byte read chunks comes back whole.
    @Test
    public void compressedTextComesBackWhole() {
        // "ü" is 2 bytes in UTF-8, so the 40 repeats add 80 bytes, and the multi-byte characters
        // fall across the 32-byte chunk boundaries.
        String text = "Café Zürich, Straße; Łódź — 東京の無線LAN ✓ " + "ü".repeat(40);
        assertEquals(text, NetworkUtils.decompress(NetworkUtils.compress(text)));
    }

    // A crash is reported and ends the process with status 2; the log lines are DES-encrypted, gzipped, Base64'd.
    @Test
    public void crashHandlerReportsThenExits() throws Exception {
        // Only log lines added after this count are searched.
        int logs = Crashlytics.logs.size();
        int[] status = {-1};
        SecurityManager manager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) { }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                // Throwing keeps the JVM alive and unwinds out of the handler after the status is
                // recorded.
                throw new SecurityException("exit");
            }
        });
        try {
            new CrashHandler(SdkHost.setUp(false)).uncaughtException(Thread.currentThread(), new IllegalStateException("crash-test"));
        } catch (SecurityException exited) {
            // System.exit(2)
        } finally {
            // Restored in finally so later code runs under the previous manager, whether or not
            // the handler threw.
            System.setSecurityManager(manager);
        }
        assertEquals(2, status[0]);
        // The recorded exception wraps the crash, so its cause carries the message.
        assertEquals("crash-test", Crashlytics.exceptions.get(Crashlytics.exceptions.size() - 1).getCause().getMessage());
        Cipher des = Cipher.getInstance("DES");
        // DESKeySpec uses the first 8 bytes of the UTF-8 bytes of CommonUtils.md5's result.
        des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(CommonUtils.md5("SDK").getBytes("UTF8"))));
        boolean found = false;
        // Copied first so the list stays fixed while it is sliced and read.
        List<String> lines = new ArrayList<>(Crashlytics.logs);
        for (String line : lines.subList(logs, lines.size())) {
            // Strips the marker at each end, then decompresses the rest, which is Base64 of
            // DES-encrypted UTF-8 text.
            String packed = NetworkUtils.decompress(line.replaceAll("^#\\?\\?\\?# | #/\\?\\?\\?#$", ""));
            try {
                // One line that decrypts to the handler's entry is enough to pass.
                found |= new String(des.doFinal(Base64.decode(packed, Base64.DEFAULT)), "UTF8").equals("@@@ -> SDK uncaughtException");
            } catch (Exception plain) {
                // a line another thread logged unencrypted
            }
        }
        assertTrue(found);
    }
}
