/*
 * Gathers a snapshot of the device's network situation for a reported connection issue, POSTs it
 * as JSON, and stores it in the local Room database when sending fails. collectAndSend does all of
 * this on a new thread. It first waits for a location, then fills one JSONObject in three guarded
 * stages: Wi-Fi details, the router found by UPnP, and cellular plus device facts. The first two
 * stages catch their own exceptions, so a failure there only drops that stage's keys. The last
 * stage also calls sendWithRetry, which makes the HTTP request and, when asked to, retries with
 * waits that grow while the device is offline.
 */
package com.bradania.android.sdk.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;

import com.google.gson.Gson;
import com.bradania.android.sdk.Public.Model.ConnectionIssue;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.bradania.android.sdk.model.UpnpDevice;
import com.bradania.android.sdk.probe.ProbeCommands;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.probe.TestResult;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConnectionIssueReporter {


    /**
     * Used for system services, the location helpers, logging and the database, all from the
     * background thread that collectAndSend starts.
     */
    private Context context;


    public ConnectionIssueReporter(Context context) {
        this.context = context;
    }

    /**
     * Sends the JSON text and returns true only for HTTP 200. Any other code, or an exception
     * (which leaves response at -1), counts as failure. retry is the number of attempts already
     * made: below 3 it waits and calls itself with retry+1, so starting at 0 gives at most four
     * attempts, while 3 or more gives a single attempt.
     */
    public boolean sendWithRetry(String data, int retry) {
        HttpURLConnection connection = null;
        int response = -1;
        try {
            connection = (HttpURLConnection) new URL("https://issues.example/logCI").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // JSONObject.toString escapes every backslash, so backslash-u sequences already placed
            // in values (such as the escaped SSID) arrive doubled; this turns them back into
            // single backslash-u escapes that a JSON reader decodes as characters.
            data = data.replace("\\\\u", "\\u");
            SdkLogger.logMessage("ReportIssueHelper:! -> send: Prepared data -> " + data);
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            response = connection.getResponseCode();

            SdkLogger.logMessage("ReportIssueHelper:send:Response:" + connection.getResponseMessage());
            SdkLogger.logMessage("ReportIssueHelper:send:Retry:" + retry + ":" + response);

        } catch (Exception ex) {
            SdkLogger.logCrashlytics(ex, context);
            SdkLogger.logThrowableFormatted(ex, "ReportIssueHelper:send: %d", retry);
        } finally {
            // disconnect runs after success and failure alike, before any wait, so no connection
            // is held across the sleeps and the recursive call.
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (response != HttpURLConnection.HTTP_OK) {
            if (retry < 3) {
                retry++;
                SdkLogger.logMessage("ReportIssueHelper:send:Retry:" + retry + ":" + response);
                // The base wait in seconds doubles per attempt: retry 1 gives 1, retry 2 gives 2,
                // retry 3 gives 4.
                int delay = (int) Math.pow(2, retry - 1);
                int n = 0;
                // Offline, the base wait is multiplied by ten and spent polling once a second,
                // ending early as soon as the network returns; at retry 2 that is up to 20
                // seconds. Online, the wait is a fixed one second whatever the base.
                if (!CommonUtils.isNetworkConnected(context)) {
                    delay *= 10;
                    while (n < delay && !CommonUtils.isNetworkConnected(context)) {
                        CommonUtils.sleep(1000);
                        n++;
                    }
                } else {
                    CommonUtils.sleep(1000);
                }
                // The already rewritten data is passed on, and retry carries the updated attempt
                // count into the next call.
                return sendWithRetry(data, retry);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns at once; collection and sending happen on a new thread. issueCode is turned into the
     * reported text by ConnectionIssue.getString, and phoneNumber is added only when non-empty.
     */
    public void collectAndSend(final int issueCode, final String phoneNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SdkLogger.logMessage("ReportIssueHelper:collectData - START");
                try {
                    LocationHelper locationHelper = new LocationHelper(context);
                    // Requests fresh updates, then polls the last fix once a second for up to 8
                    // seconds; updates are stopped whichever way the polling ends.
                    locationHelper.requestLocation(context);
                    Location location = locationHelper.getLastLocation();
                    int n = 0;
                    while (location == null && n < 8) {
                        CommonUtils.sleep(1000);
                        location = locationHelper.getLastLocation();
                        n++;
                    }
                    locationHelper.stopLocationUpdates();

                    // Fallbacks run in order: fetchMlsLocation, then the stored location. location
                    // can still be null, and then no coordinates are added.
                    if (location == null) {
                        location = new PassiveLocationHelper(context).fetchMlsLocation(true);
                    }

                    if (location == null) {
                        location = PassiveLocationHelper.getStoredLocation(context);
                    }

                    JSONObject jsonData = new JSONObject();

                    try {
                        // Wi-Fi keys are only gathered on a Wi-Fi connection. An exception in this
                        // block skips the remaining Wi-Fi keys, but keys already put stay in
                        // jsonData.
                        if (CommonUtils.isWifiConnected(context)) {
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                            String gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
                            // Pings the DHCP gateway with 3 requests; its round-trip times and
                            // sent/received counts become Pings and Packets.
                            TestResult testResult = ProbeCommands.ping(gateway, InetAddress.getByName(gateway), 3, 5000, 5000, 300D, 128, 56, true, false);
                            // Turns the RTT list's text form, for example [1.5, 2.0, 3.1], into
                            // 1.5,2.0,3.1.
                            String pings = testResult.rtts.toString().replace("[", "").replace("]", "")
                                    .replace(", ", ",");
                            String SSID = CommonUtils.escapeUnicode(WifiUtils.stripQuotes(wifiInfo.getSSID()));
                            String BSSID = ProbeCommands.getWifiBssid(context);
                            // Held in a one-element array so the anonymous receiver can set a flag
                            // that the loop below reads.
                            final boolean[] scanUpdated = {false};
                            BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context c, Intent intent) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // From Android M the broadcast says whether the results
                                        // were refreshed, and false keeps the loop waiting; on
                                        // older versions any broadcast counts as fresh.
                                        scanUpdated[0] = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                                    } else {
                                        scanUpdated[0] = true;
                                    }
                                }
                            };
                            context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                            wifiManager.startScan();
                            // Waits about 10 seconds at most for a fresh scan; on timeout,
                            // whatever scan results the manager holds are used anyway.
                            long scanDeadline = System.currentTimeMillis() + 10000;
                            while (!scanUpdated[0] && System.currentTimeMillis() < scanDeadline) {
                                CommonUtils.sleep(1000);
                                SdkLogger.logMessage("WifiSpeedTest::Scanning Wifi networks...");
                            }
                            try {
                                // An IllegalArgumentException from unregistering is logged rather
                                // than ending the Wi-Fi stage.
                                context.unregisterReceiver(wifiReceiver);
                            } catch (IllegalArgumentException ex) {
                                SdkLogger.logThrowable(ex);
                            }
                            // Keyed by BSSID, so repeated entries for one access point collapse
                            // into the last one seen.
                            Map<String, ScanResult> nearbyWifis = new HashMap<>();
                            for (ScanResult result : wifiManager.getScanResults()) {
                                nearbyWifis.put(result.BSSID, result);
                            }

                            String connectedBssid = WifiUtils.stripQuotes(wifiManager.getConnectionInfo().getBSSID());
                            if (!nearbyWifis.containsKey(connectedBssid)) {
                                SdkLogger.logMessage("@ wifiNetworkList does not contain our BSSID");
                            }
                            ScanResult connectedScanResult = nearbyWifis.get(connectedBssid);
                            // Removing the connected access point leaves only neighbours for
                            // NeighbourWifis.
                            nearbyWifis.remove(connectedBssid);
                            // Without the access point in the scan, its band and security stay out.
                            int channelWidth = connectedScanResult != null ? WifiUtils.getChannelWidth(connectedScanResult) : 0;
                            int frequency = connectedScanResult != null ? WifiUtils.getFrequency(connectedScanResult) : 0;
                            // RSSI comes from the live connection, so WifiSignalLevel is reported
                            // even when the access point is missing from the scan.
                            int signalStrength = wifiManager.getConnectionInfo().getRssi();
                            String userNetworkStr = connectedScanResult != null ? frequency + ":" + channelWidth : "";
                            String userNetworkAuth = connectedScanResult != null ? connectedScanResult.capabilities : null;

                            // Counts neighbours per frequency:channelWidth key; for example, three
                            // neighbours sharing key 2412:1 give the count 3 for that key.
                            Map<String, Integer> otherWifiNetworksMap = new HashMap<>();
                            for (ScanResult scanResult : nearbyWifis.values()) {
                                channelWidth = WifiUtils.getChannelWidth(scanResult);
                                String key = WifiUtils.getFrequency(scanResult) + ":" + channelWidth;
                                if (otherWifiNetworksMap.containsKey(key)) {
                                    otherWifiNetworksMap.put(key, otherWifiNetworksMap.get(key) + 1);
                                } else {
                                    otherWifiNetworksMap.put(key, 1);
                                }
                            }

                            StringBuilder otherWifiNetworks = new StringBuilder();
                            // Joined as key:count entries separated by semicolons, such as
                            // 2412:1:3;5180:2:1, in HashMap iteration order, which is unspecified;
                            // the trailing semicolon is cut below.
                            for (String key : otherWifiNetworksMap.keySet()) {
                                otherWifiNetworks.append(key).append(":").append(otherWifiNetworksMap.get(key)).append(";");
                            }
                            if (otherWifiNetworks.length() != 0) {
                                otherWifiNetworks = new StringBuilder(otherWifiNetworks.substring(0, otherWifiNetworks.length() - 1));
                            }

                            // Formatted as sent:received, for example 3:2.
                            String packetCounts = testResult.sent + ":" + testResult.received;
                            Integer linkSpeed = ProbeCommands.getLinkSpeed(context);

                            // Optional values are added only when present and non-empty, so the
                            // server sees absent keys rather than empty strings.
                            if (linkSpeed != null) {
                                jsonData.put("LinkSpeed", linkSpeed);
                            }
                            if (BSSID != null && !BSSID.isEmpty()) {
                                jsonData.put("BSSID", BSSID);
                            }
                            if (!SSID.isEmpty()) {
                                jsonData.put("SSID", SSID);
                            }
                            if (!packetCounts.isEmpty()) {
                                jsonData.put("Packets", packetCounts);
                            }
                            if (!pings.isEmpty()) {
                                jsonData.put("Pings", pings);
                            }
                            if (otherWifiNetworks.length() != 0) {
                                jsonData.put("NeighbourWifis", otherWifiNetworks.toString());
                            }
                            if (userNetworkAuth != null && !userNetworkAuth.isEmpty()) {
                                jsonData.put("UserNetworkAuth", userNetworkAuth);
                            }
                            if (!userNetworkStr.isEmpty()) {
                                jsonData.put("UserNetworkStr", userNetworkStr);
                            }

                            jsonData.put("WifiSignalLevel", signalStrength);
                        }
                    } catch (Exception ex) {
                        SdkLogger.logThrowable(ex);
                        SdkLogger.logCrashlytics(ex, context);
                    }


                    // Runs UPnP discovery on its own thread, and join() blocks this worker until
                    // it finishes.
                    try {
                        String routerFriendlyName = null;
                        String routerModelNumber = null;
                        String routerModelName = null;
                        String routerManufacturer = null;
                        UpnpDiscoveryThread upnpThread = new UpnpDiscoveryThread(context);
                        upnpThread.start();
                        upnpThread.join();
                        String errors = "";
                        if (!upnpThread.getErrors().isEmpty()) {
                            errors = "|ERROR=" + upnpThread.getErrors();
                        }
                        if (upnpThread.getDevices().isEmpty()) {
                            errors += "|ERROR=Devices not found";
                        } else {
                            // Prefers the device matched as the gateway, and otherwise falls back
                            // to the first discovered device.
                            UpnpDevice router = upnpThread.getGatewayDevice(context);
                            if (router == null) {
                                router = upnpThread.getFirstDevice();
                            }
                            if (router != null) {
                                routerFriendlyName = router.getFriendlyName();
                                routerModelName = router.getModelName();
                                routerModelNumber = router.getModelNumber();
                                routerManufacturer = router.getManufacturer();
                            }

                        }

                        // Builds a pipe-separated string, for example
                        // |FriendlyName=Box|ModelName=X|ERROR=Devices not found; null or empty
                        // fields are left out, and errors always come last.
                        String router = "";

                        if (routerFriendlyName != null && !routerFriendlyName.isEmpty()) {
                            router += "|FriendlyName=" + routerFriendlyName;
                        }
                        if (routerManufacturer != null && !routerManufacturer.isEmpty()) {
                            router += "|Manufacturer=" + routerManufacturer;
                        }
                        if (routerModelName != null && !routerModelName.isEmpty()) {
                            router += "|ModelName=" + routerModelName;
                        }
                        if (routerModelNumber != null && !routerModelNumber.isEmpty()) {
                            router += "|ModelNumber=" + routerModelNumber;
                        }
                        if (!errors.isEmpty()) {
                            router += errors;
                        }
                        if (!router.isEmpty()) {
                            jsonData.put("Router", router);
                        }
                    } catch (Throwable ex) {
                        // Throwable is caught so that even an Error here lets the final stage run;
                        // it is wrapped in an Exception for logCrashlytics.
                        SdkLogger.logThrowable(ex);
                        SdkLogger.logCrashlytics(new Exception(ex), context);
                    }


                    // Final stage: cellular and device facts, then the send. An exception anywhere
                    // here means nothing is sent or stored.
                    try {
                        String networkOperator = ProbeCommandsManager.getNetworkOperator(context);
                        String cellularType = ProbeCommandsManager.getNetworkTypeName(context);
                        String SIMOperator = "";
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            SIMOperator = telephonyManager.getSimOperator();
                        }
                        GsmCellLocation cellLocation = ProbeCommandsManager.getGsmCellLocation(context);
                        String cid = null;
                        String lac = null;
                        String psc = null;

                        // With a cell location, CID, LAC and PSC are each the integer as text and
                        // never empty, so all three are put.
                        if (cellLocation != null) {
                            cid = cellLocation.getCid() + "";
                            lac = cellLocation.getLac() + "";
                            psc = cellLocation.getPsc() + "";
                        }

                        String signalStrength = ProbeCommandsManager.getSignalStrengthString(context);
                        HashMap<String, String> cellIdentities = ProbeCommandsManager.getCellIdentities(context);
                        HashMap<String, HashMap<String, String>> neighborCells = ProbeCommandsManager.getNeighborCells(context);

                        if (networkOperator != null && !networkOperator.isEmpty()) {
                            jsonData.put("NetworkOperator", networkOperator);
                        }
                        if (SIMOperator != null && !SIMOperator.isEmpty()) {
                            jsonData.put("SimOperator", SIMOperator);
                        }
                        if (cellularType != null && !cellularType.isEmpty()) {
                            jsonData.put("CellularType", cellularType);
                        }
                        if (cid != null && !cid.isEmpty()) {
                            jsonData.put("CID", cid);
                        }
                        if (lac != null && !lac.isEmpty()) {
                            jsonData.put("LAC", lac);
                        }
                        if (psc != null && !psc.isEmpty()) {
                            jsonData.put("PSC", psc);
                        }

                        // Cell identity entries become top-level keys and overwrite any earlier
                        // key with the same name.
                        if (cellIdentities != null && !cellIdentities.isEmpty()) {
                            for (Map.Entry<String, String> entry : cellIdentities.entrySet()) {
                                jsonData.put(entry.getKey(), entry.getValue());
                            }
                        }

                        if (neighborCells != null && !neighborCells.isEmpty()) {
                            try {
                                // Gson serialises the nested map, which is then reparsed so that
                                // NeighborCells is a JSON object rather than a quoted string; a
                                // failure only drops this key.
                                jsonData.put("NeighborCells", new JSONObject(new Gson().toJson(neighborCells)));
                            } catch (Exception ex) {
                                SdkLogger.logThrowable(ex);
                                SdkLogger.logCrashlytics(ex, context);
                            }
                        }
                        if (signalStrength != null && !signalStrength.isEmpty()) {
                            jsonData.put("SignalStrengthString", signalStrength);
                        }

                        // OS is the release name, followed from Android M by a hyphen and the
                        // security patch level.
                        String OS = android.os.Build.VERSION.RELEASE;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            OS += "-" + android.os.Build.VERSION.SECURITY_PATCH;
                        }

                        if (phoneNumber != null && !phoneNumber.isEmpty()) {
                            jsonData.put("PhoneNumber", phoneNumber);
                        }
                        if (OS != null && !OS.isEmpty()) {
                            jsonData.put("OS", OS);
                        }

                        if (location != null) {
                            jsonData.put("Lat", location.getLatitude());
                            jsonData.put("Lon", location.getLongitude());
                            jsonData.put("Acc", location.getAccuracy());
                            jsonData.put("Provider", location.getProvider());
                        }

                        String countryCode = locationHelper.resolveCountryCode(location);
                        String cityName = locationHelper.getCityName(location);

                        if (countryCode != null && !countryCode.isEmpty()) {
                            jsonData.put("CountryCode", countryCode);
                        }

                        if (cityName != null && !cityName.isEmpty()) {
                            jsonData.put("CityName", cityName);
                        }

                        Boolean isCharging = CommonUtils.isCharging(context);
                        if (isCharging != null) {
                            jsonData.put("Charging", isCharging ? 1 : 0);
                        }

                        // UniqueID is the stored unique id unless GdprHelper.isGdprCountry reports
                        // the resolved country, in which case NONE is sent.
                        String clientLogin = "NONE";
                        if (!GdprHelper.isGdprCountry(context, countryCode)) {
                            clientLogin = ProbePreferences.getInstance(context).getUniqueId();
                        }

                        // OS is only defaulted when the earlier step did not set it.
                        if (!jsonData.has("OS")) jsonData.put("OS", "Android");
                        jsonData.put("Brand", android.os.Build.BRAND);
                        jsonData.put("Device", android.os.Build.DEVICE);
                        jsonData.put("Hardware", android.os.Build.HARDWARE);
                        jsonData.put("BuildId", android.os.Build.ID);
                        jsonData.put("Manufacturer", android.os.Build.MANUFACTURER);
                        jsonData.put("Model", android.os.Build.MODEL);
                        jsonData.put("ActiveConnection", CommonUtils.getNetworkGeneration(context));
                        jsonData.put("PackageName", context.getPackageName());
                        jsonData.put("UniqueID", clientLogin);
                        // Version joins a fixed SDK label and the app version with a pipe.
                        jsonData.put("Version", "4.2.88-ws-1|" + ProbeCommandsManager.getAppVersion(context));
                        jsonData.put("OSVersion", android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.VERSION.RELEASE);
                        jsonData.put("ConnectionIssue", ConnectionIssue.getString(issueCode));

                        // With Integer.MAX_VALUE as the attempt count, the retry branch in
                        // sendWithRetry never runs, so one attempt is made. On failure the JSON
                        // from toString is stored as a logConnectionIssue backup with the current
                        // time; this copy has not had sendWithRetry's backslash rewrite applied.
                        if (!sendWithRetry(jsonData.toString(), Integer.MAX_VALUE)) {
                            BackupData backupData = new BackupData();
                            backupData.timestamp = System.currentTimeMillis();
                            backupData.type = "logConnectionIssue";
                            backupData.data = jsonData.toString();

                            // A database is built from the context for this insert, which runs on
                            // this worker thread.
                            AppDatabase.buildDatabase(context)
                                    .backupDataDao().insert(backupData);

                            SdkLogger.logMessage("ReportIssueHelper:collectData - inserted to DB!");
                            SdkLogger.logMessage("ReportIssueHelper:collectData: JSON -> " + backupData.data);
                        }
                    } catch (Exception ex) {
                        SdkLogger.logThrowable(ex);
                        SdkLogger.logCrashlytics(ex, context);
                    }

                } catch (Exception ex) {
                    SdkLogger.logThrowable(ex);
                    SdkLogger.logCrashlytics(ex, context);
                }
            }
        }).start();
    }
}
