/*
 * Captures the device's position, language and network surroundings into a Gson model. The first
 * constructor asks LocationHelper for a fix and stops updates afterward; the second takes
 * coordinates from the caller. Both then record the locale language and turn the Wi-Fi scan list
 * into NetworkData entries. They then pick the active connection: on Wi-Fi, the matching scanned
 * entry or one built from WifiInfo; on mobile, an entry built from telephony; otherwise none.
 */
package com.bradania.android.sdk.Public.Model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Location {

    /**
     * Connection type id given to every Wi-Fi entry built here, whether scanned or built from
     * WifiInfo.
     */
    public static final int WIFI_TYPE_ID = 17;

    /**
     * Latitude, Longitude and Accuracy are set together or left null together.
     */
    @SerializedName("Latitude")
    public Double Latitude;

    @SerializedName("Longitude")
    public Double Longitude;

    @SerializedName("Accuracy")
    public Double Accuracy;

    @SerializedName("LanguageCode")
    public String LanguageCode;

    @SerializedName("AvailableNetworks")
    public List<NetworkData> AvailableNetworks;

    /**
     * The active connection; null when there is no connectivity service, no active network, or a
     * type other than Wi-Fi or mobile.
     */
    @SerializedName("Network")
    public NetworkData Network;

    public Location(Context context) {
        LocationHelper locationHelper = new LocationHelper(context);
        // Updates are requested before polling and stopped after the loop, whatever the outcome.
        locationHelper.requestLocation(context);

        // Try up to five times for a fix with a non-zero accuracy
        for (int i = 0; i < 5; i++) {
            // The loop does not wait between tries; the first fix with non-zero accuracy wins, and
            // if none comes the three coordinate fields stay null.
            android.location.Location location = locationHelper.getLastLocation();
            if (location != null && location.getAccuracy() != 0) {
                Latitude = location.getLatitude();
                Longitude = location.getLongitude();
                Accuracy = (double) location.getAccuracy();
                break;
            }
        }

        locationHelper.stopLocationUpdates();

        LanguageCode = Locale.getDefault().getLanguage();
        WifiInfo wifiInfo = CommonUtils.getWifiInfo(context);
        // The connected BSSID marks which scanned entry gets IsUserConnected set.
        AvailableNetworks = GetAllWifiNetworkData(wifiInfo.getBSSID(), context);

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        // Passing the scan list lets the connected entry be the same object as its
                        // scanned entry.
                        Network = GetConnectedWifiNetworkData(wifiInfo, AvailableNetworks);
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        Network = GetMobileNetworkData(context);
                        break;
                    default:
                        Network = null;
                }
            }
        }
    }

    public Location(Context context, double latitude, double longitude, Float accuracy) {
        // Only an all-zero triple counts as no fix: (0, 0, 0) leaves the coordinates null, while
        // (0, 0, 5.0) stores all three.
        if (latitude != 0 || longitude != 0 || accuracy != 0) {
            Latitude = latitude;
            Longitude = longitude;
            Accuracy = (double) accuracy;
        }

        LanguageCode = Locale.getDefault().getLanguage();
        WifiInfo wifiInfo = CommonUtils.getWifiInfo(context);
        AvailableNetworks = GetAllWifiNetworkData(wifiInfo.getBSSID(), context);

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        Network = GetConnectedWifiNetworkData(wifiInfo, AvailableNetworks);
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        Network = GetMobileNetworkData(context);
                        break;
                    default:
                        Network = null;
                }
            }
        }
    }

    /**
     * Returns null when the Wi-Fi service or its scan list is missing or a SecurityException is
     * thrown, and an empty list when the scan found nothing.
     */
    private List<NetworkData> GetAllWifiNetworkData(String connectedBSSID, Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                List<ScanResult> wifiList = wifiManager.getScanResults();
                if (wifiList != null) {
                    List<NetworkData> wifiNetworkDataList = new ArrayList<>();
                    for (ScanResult scanResult : wifiList) {
                        // Entries whose BSSID equals the connected one are flagged; a null
                        // connected BSSID flags none.
                        NetworkData wifiData = new NetworkData(scanResult.BSSID.equals(connectedBSSID));
                        wifiData.ConnectionTypeID = Location.WIFI_TYPE_ID;
                        wifiData.Frequency = scanResult.frequency;
                        wifiData.Capabilities = scanResult.capabilities;
                        wifiData.SignalStrength = scanResult.level;
                        wifiData.SSID = scanResult.SSID;
                        wifiData.BSSID = scanResult.BSSID;
                        wifiNetworkDataList.add(wifiData);
                    }

                    return wifiNetworkDataList;
                }
            }
        } catch (SecurityException e) {
            SdkLogger.logThrowableWithMessage(e, "GetAllWifiNetworkData");
        }

        return null;
    }

    private NetworkData GetConnectedWifiNetworkData(WifiInfo wifiInfo, List<NetworkData> availableNetworks) {
        if (wifiInfo == null)
            return null;

        // Without scan data the entry is built from WifiInfo alone, with empty Capabilities; with
        // scan data only an entry of the same BSSID is returned, else null.
        if (availableNetworks == null || availableNetworks.size() == 0) {
            NetworkData wifiData = new NetworkData(true);
            wifiData.ConnectionTypeID = Location.WIFI_TYPE_ID;
            wifiData.Capabilities = "";
            wifiData.SignalStrength = wifiInfo.getRssi();
            wifiData.SSID = wifiInfo.getSSID();
            wifiData.BSSID = wifiInfo.getBSSID();

            // getFrequency needs API 21, so on older devices Frequency stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                wifiData.Frequency = wifiInfo.getFrequency();

            return wifiData;
        } else
            for (NetworkData wifiData : availableNetworks)
                if (wifiData.BSSID.equals(wifiInfo.getBSSID()))
                    return wifiData;

        return null;
    }

    private NetworkData GetMobileNetworkData(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            NetworkData netData = new NetworkData(true);
            // Mobile connection type ids are the telephony network type shifted by one
            netData.ConnectionTypeID = telephonyManager.getNetworkType() + 1;
            // Only the type and provider name are set; the Wi-Fi fields stay null and
            // IsUserConnected is true.
            netData.ProviderName = telephonyManager.getNetworkOperatorName();

            return netData;
        }

        return null;
    }
}
