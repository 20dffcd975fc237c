/*
 * Runs WifiScanThread over scan results injected into Robolectric's WifiManager. It checks that
 * each result becomes a list item whose JSON uses the expected keys, and that a scan with no
 * results ends in an error.
 */
package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiScanThreadTest {

    /** Runs one scan over the given results; gives {list, error}. */
    private static Object[] scan(ScanResult... results) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The results must be in place before the thread starts and the broadcast is sent.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
        Object[] out = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        // The callback stores the list and error, then releases the latch so the waiting loop
        // ends.
        new WifiScanThread(app, (list, error) -> {
            out[0] = list;
            out[1] = error;
            done.countDown();
        }).start();
        // Every 200 ms the scan-results broadcast is resent and the main looper idled until the
        // callback has run; there is no upper bound on the loop.
        while (!done.await(200, TimeUnit.MILLISECONDS)) {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return out;
    }

    @Test
    public void scanResultsBecomeItemsAndEmptyScanIsAnError() throws Exception {
        ScanResult r = new ScanResult();
        r.SSID = "Home";
        r.BSSID = "aa:bb:cc:dd:ee:ff";
        r.frequency = 5955;
        r.channelWidth = ScanResult.CHANNEL_WIDTH_320MHZ;
        r.level = -50;
        r.capabilities = "[WPA3-SAE-CCMP]";
        Object[] out = scan(r);
        assertNull(out[1]);
        String json = new Gson().toJson(out[0]);
        // Trace: the lower-case BSSID comes back upper-case, CHANNEL_WIDTH_320MHZ becomes
        // bandwidth 320, and level -50 becomes RSSI -50.
        assertTrue(json, json.contains("\"BSSID\":\"AA:BB:CC:DD:EE:FF\"") && json.contains("\"bandwidth\":320")
                && json.contains("\"frequency\":5955") && json.contains("\"RSSI\":-50"));
        // With no results the error is an Exception whose message is "Empty list".
        assertEquals("Empty list", ((Exception) scan()[1]).getMessage());
    }
}
