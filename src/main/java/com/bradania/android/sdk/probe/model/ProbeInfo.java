/*
 * Gson maps each field to the snake_case key in its SerializedName, so renaming a field keeps the
 * report's JSON keys stable.
 */
package com.bradania.android.sdk.probe.model;

import com.google.gson.annotations.SerializedName;

/**
 * The device and network a probe ran on, the "probe_info" part of its report.
 */
public class ProbeInfo {

    @SerializedName("unique_id")
    public String uniqueId;

    @SerializedName("app_id")
    public String appId;

    @SerializedName("version")
    public String version;

    @SerializedName("device")
    public String device;

    @SerializedName("os")
    public String os;

    @SerializedName("network_type")
    public String networkType;

    @SerializedName("network_operator")
    public String networkOperator;

    @SerializedName("bssid")
    public String bssid;

    /**
     * Boxed so it can stay null when no link speed is known, where a primitive would read as zero.
     */
    @SerializedName("link_speed")
    public Integer linkSpeed;
}
