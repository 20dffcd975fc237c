/*
 * Runs one Wi-Fi scan on a worker thread and reports the results as ExWifiInfo objects through a
 * callback. It starts a scan, waits for the results broadcast or a timeout, then reads the scan
 * list and converts each entry.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import com.bradania.wifiscan.Model.ExWifiInfo;

import java.util.ArrayList;
import java.util.List;

public class WifiScanThread extends Thread {

    public interface ScanCallback {
        void onScanComplete(List<ExWifiInfo> extended, Exception error);
    }

    private Context appContext;
    private ScanCallback callback;
    private WifiManager wifiManager;

    public WifiScanThread(final Context context, final ScanCallback callback) {
        appContext = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Each frequency passes through WifiChannels, and the BSSID is upper-cased.
     */
    private ExWifiInfo buildWifiInfo(final ScanResult result) {
        int frequency = WifiChannels.scanFrequency(result);
        int bandwidth = WifiChannels.channelWidthMhz(result);
        int channel = WifiChannels.frequencyToChannel(frequency);
        int rssi = result.level;
        String caps = result.capabilities;
        return new ExWifiInfo(result.SSID, result.BSSID.toUpperCase(), bandwidth, frequency, channel, rssi, caps);
    }

    @Override
    public void run() {
        ArrayList<ExWifiInfo> extended = new ArrayList<>();
        try {
            wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

            // A one-slot array is used because the anonymous receiver cannot assign a captured
            // local variable.
            boolean[] scanned = new boolean[1];
            scanned[0] = false;

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    scanned[0] = true;
                }
            };

            appContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();

            // The flag is polled once a second for up to 10 seconds.
            long timeout = System.currentTimeMillis() + 10000;
            while (!scanned[0] && System.currentTimeMillis() < timeout) {
                CommonUtils.sleep(1000);
                SdkLogger.logMessage("ExWifiInfoHelper::Scanning Wifi networks...");
            }

            try {
                appContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                SdkLogger.logException(e);
            }

            // The list is read even after a timeout, so results the system already holds are still
            // reported.
            for (ScanResult r : wifiManager.getScanResults()) {
                extended.add(buildWifiInfo(r));
            }

            // An empty list is reported as an error and the method returns, so the success call
            // below is skipped.
            if (extended.isEmpty()) {
                if (callback != null)
                    callback.onScanComplete(null, new Exception("Empty list"));
                return;
            }
        } catch (Exception e) {
            // After a logged exception, execution reaches the success call below, so the callback
            // gets whatever was collected, possibly nothing, with a null error.
            SdkLogger.logException(e);
        }
        // The callback runs on this worker thread, not on the main thread.
        if (callback != null)
            callback.onScanComplete(extended, null);
    }
}
