/*
 * Gson writes each counter under the key in its SerializedName, so renaming a Java field leaves
 * the report's JSON keys unchanged.
 */
package com.bradania.android.sdk.probe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error counts of a probe run, the "errors" part of its report.
 */
public class ErrorCounters {

    @SerializedName("sent")
    public int sent;

    @SerializedName("lost")
    public int lost;

    @SerializedName("invalid")
    public int invalid;

    @SerializedName("out_of_order")
    public int outOfOrder;

    @SerializedName("reconnects")
    public int reconnects;
}
