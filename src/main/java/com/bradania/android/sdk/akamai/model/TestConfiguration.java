/*
 * Gson maps these fields to snake_case JSON keys; an Integer left null is left out of the JSON
 * under Gson's default settings.
 */
package com.bradania.android.sdk.akamai.model;

import com.google.gson.annotations.SerializedName;

/**
 * How a probe run was set up, the "configuration" part of its report.
 */
public class TestConfiguration {

    @SerializedName("protocol")
    public String protocol;

    @SerializedName("duration_sec")
    public Integer durationSec;

    @SerializedName("interval_ms")
    public Integer intervalMs;

    @SerializedName("payload_length")
    public Integer payloadLength;

    @SerializedName("timeout_ms")
    public Integer timeoutMs;
}
