/*
 * Gson model for one network: a scanned or connected Wi-Fi access point, or a mobile connection.
 * The constructor sets only the connection flag, and unset boxed fields remain null.
 */
package com.bradania.android.sdk.Public.Model;

import com.google.gson.annotations.SerializedName;

public class NetworkData {

    @SerializedName("ConnectionTypeID")
    public Integer ConnectionTypeID;

    @SerializedName("ProviderName")
    public String ProviderName;

    @SerializedName("Frequency")
    public Integer Frequency;

    //#region WIFI specific fields
    @SerializedName("IsUserConnected")
    public boolean IsUserConnected;

    @SerializedName("Capabilities")
    public String Capabilities;

    /**
     * Received signal level, taken from ScanResult.level or the WifiInfo RSSI.
     */
    @SerializedName("SignalStrength")
    public Integer SignalStrength;

    @SerializedName("SSID")
    public String SSID;

    @SerializedName("BSSID")
    public String BSSID;
    //#endregion

    public NetworkData(boolean isUserConnected) {
        IsUserConnected = isUserConnected;
    }
}
