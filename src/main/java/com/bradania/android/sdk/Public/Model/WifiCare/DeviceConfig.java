/*
 * Gson model of the server's config answer, keyed by the capitalized JSON names given in
 * @SerializedName. Only the timestamp has a setter, because it is recorded locally after the fetch
 * rather than read from the server's fields.
 */
package com.bradania.android.sdk.Public.Model.WifiCare;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wi-Fi care config of this device from the server: its settings, the access points it may test
 * on and a status (404 when the server knows no config). Timestamp is the local time it was
 * fetched.
 */
public class DeviceConfig {

    @SerializedName("Settings")
    private Settings settings;

    /**
     * Null when the JSON has no BSSIDs entry.
     */
    @SerializedName("BSSIDs")
    private List<String> bssids;

    /**
     * Boxed, so it stays null when the JSON has no Status, which is different from 404.
     */
    @SerializedName("Status")
    private Integer status;

    /**
     * Gson leaves this at 0 when the JSON lacks it; setTimestamp stores the local fetch time.
     */
    @SerializedName("Timestamp")
    private long timestamp;

    public Settings getSettings() {
        return settings;
    }

    public List<String> getBSSIDs() {
        return bssids;
    }

    public Integer getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "DeviceConfig{Settings=" + settings + ", BSSIDs=" + bssids + ", Status=" + status
                + ", Timestamp=" + timestamp + '}';
    }
}
