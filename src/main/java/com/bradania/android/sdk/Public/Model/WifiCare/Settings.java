/*
 * Gson model of the two Wi-Fi care settings. The boxed fields let a value the server left out stay
 * null.
 */
package com.bradania.android.sdk.Public.Model.WifiCare;

import com.google.gson.annotations.SerializedName;

/**
 * Wi-Fi care settings of this device, as the server keeps them. A null value means the server
 * sent none.
 */
public class Settings {

    @SerializedName("WifiCareScan")
    private Boolean wifiCareScan;

    /**
     * Minutes between two scans.
     */
    @SerializedName("WifiCareScanFrequency")
    private Integer wifiCareScanFrequency;

    /**
     * Returns a boxed value that may be null; unboxing it directly throws NullPointerException.
     */
    public Boolean getWifiCareScan() {
        return wifiCareScan;
    }

    /**
     * Takes a primitive, so once a value is set this setter cannot bring back null.
     */
    public void setWifiCareScan(boolean wifiCareScan) {
        this.wifiCareScan = wifiCareScan;
    }

    public Integer getWifiCareScanFrequency() {
        return wifiCareScanFrequency;
    }

    @Override
    public String toString() {
        return "Settings{WifiCareScan=" + wifiCareScan + ", WifiCareScanFrequency=" + wifiCareScanFrequency + '}';
    }
}
