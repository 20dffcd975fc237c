/*
 * Holds speed-test settings read from JSON by Gson, including the SIM and Wi-Fi server lists, the
 * thread counts and durations, and the timeouts. Field initializers supply defaults for keys
 * missing from the JSON. Most getters also replace an explicit JSON null with the same default, so
 * callers get a value instead of null.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SpeedSettings {

    @SerializedName("SimServers")
    @Expose
    private List<ServerInfo> simServers = new ArrayList<>();
    @SerializedName("WifiServers")
    @Expose
    private List<ServerInfo> wifiServers = new ArrayList<>();
    @SerializedName("UseRoaming")
    @Expose
    private Boolean useRoaming = Boolean.FALSE;
    @SerializedName("PingCount")
    @Expose
    private Integer pingCount = 3;
    /**
     * Field initializers run top to bottom, so this copies pingCount's initial 3 before any JSON
     * is applied. Later JSON values for PingCount do not change it.
     */
    @SerializedName("DownloadThreads")
    @Expose
    private Integer downloadThreads = pingCount;
    @SerializedName("DownloadTime")
    @Expose
    private Integer downloadTime = 2000;
    /**
     * Same chaining as above: uploadThreads starts at 3 and uploadTime starts at 2000, taken from
     * the download fields' initial values.
     */
    @SerializedName("UploadThreads")
    @Expose
    private Integer uploadThreads = downloadThreads;
    @SerializedName("UploadTime")
    @Expose
    private Integer uploadTime = downloadTime;
    @SerializedName("\u0421onnectTimeout")
    @Expose
    private Integer connectTimeout = 4000;
    @SerializedName("SampleInterval")
    @Expose
    private Integer sampleInterval = 100;


    public List<ServerInfo> getSimServers() {
        return simServers;
    }



    public List<ServerInfo> getWifiServers() {
        return wifiServers;
    }



    /**
     * The fallbacks in these getters repeat the initializer values (false, 3, 2000, 100), so an
     * explicit JSON null gives the same result as a missing key.
     */
    public Boolean getUseRoaming() {
        return (useRoaming != null ? useRoaming : false);
    }



    public Integer getPingCount() {
        return (pingCount != null ? pingCount : 3);
    }



    public Integer getDownloadThreads() {
        return (downloadThreads != null ? downloadThreads : 3);
    }



    public Integer getDownloadTime() {
        return (downloadTime != null ? downloadTime : 2000);
    }



    public Integer getUploadThreads() {
        return (uploadThreads != null ? uploadThreads : 3);
    }



    public Integer getUploadTime() {
        return (uploadTime != null ? uploadTime : 2000);
    }



    /**
     * Unlike the other getters, this one returns the field as it is, so an explicit JSON null for
     * this key comes back as null.
     */
    public Integer getConnectTimeout() {
        return connectTimeout;
    }



    public Integer getSampleInterval() {
        return (sampleInterval != null ? sampleInterval : 100);
    }


}
