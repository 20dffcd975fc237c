/*
 * Gson model of passive-measurement values that apply only to listed apps. Every getter takes a
 * Context and returns the configured value only when its key was present and the running app's
 * package name is in appIds. Otherwise it returns a built-in default, so callers always get an
 * int. Integer wrappers keep an absent key null, separate from an explicit zero.
 */
package com.bradania.android.sdk.c.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PassiveMeasurement {

    @SerializedName("minValidLocationAccuracy")
    @Expose
    private Integer minValidLocationAccuracy;

    @SerializedName("maxValidLocationTime")
    @Expose
    private Integer maxValidLocationTime;

    @SerializedName("useMLS")
    @Expose
    private Integer useMLS;

    @SerializedName("maxWorkerSessionTime")
    @Expose
    private Integer maxWorkerSessionTime;

    @SerializedName("maxWorkerSessionTimeInCharging")
    @Expose
    private Integer maxWorkerSessionTimeInCharging;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    /**
     * The JSON key names a percent limit, while the field name drops the word "percent".
     */
    @SerializedName("throughputPercentLimitForActiveTests")
    @Expose
    private Integer throughputLimitForActiveTests;

    @SerializedName("throughputPercentLimitForNonActiveTests")
    @Expose
    private Integer throughputLimitForNonActiveTests;

    @SerializedName("sendThroughputDetailResults")
    @Expose
    private Integer sendThroughputDetailResults;

    /**
     * Returns false for a null or empty list; an entry must equal the package name exactly, and
     * null entries are skipped.
     */
    private boolean isAppListed(Context c) {
        if (getAppIds() != null && !getAppIds().isEmpty()) {
            String packageName = c.getApplicationContext().getPackageName();
            for (String appId : getAppIds()) {
                if (appId != null && appId.contentEquals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getMinValidLocationAccuracy(Context c) {
        // The null check runs first, so isAppListed and the Context are used only when a value was
        // parsed; for example, a configured 50 gives 50 for a listed app and 200 for any other.
        return minValidLocationAccuracy != null && isAppListed(c) ? minValidLocationAccuracy : 200;
    }

    public int getMaxValidLocationTime(Context c) {
        return maxValidLocationTime != null && isAppListed(c) ? maxValidLocationTime : 30;
    }

    public int getUseMLS(Context c) {
        return useMLS != null && isAppListed(c) ? useMLS : 1;
    }

    public int getMaxWorkerSessionTime(Context c) {
        // Falls back to 540, as does the charging variant below.
        return maxWorkerSessionTime != null && isAppListed(c) ? maxWorkerSessionTime : 540;
    }

    public int getMaxWorkerSessionTimeInCharging(Context c) {
        return maxWorkerSessionTimeInCharging != null && isAppListed(c) ? maxWorkerSessionTimeInCharging : 540;
    }

    public int getThroughputLimitForNonActiveTests(Context c) {
        // Both throughput limits fall back to 30 when unset or when the app is not listed.
        return throughputLimitForNonActiveTests != null && isAppListed(c) ? throughputLimitForNonActiveTests : 30;
    }

    public int getThroughputLimitForActiveTests(Context c) {
        return throughputLimitForActiveTests != null && isAppListed(c) ? throughputLimitForActiveTests : 30;
    }

    public int getSendThroughputDetailResults(Context c) {
        return sendThroughputDetailResults != null && isAppListed(c) ? sendThroughputDetailResults : 1;
    }


    @Override
    public String toString() {
        // Leaves the three throughput-related fields out.
        return "PassiveMeasurement{" +
                "minValidLocationAccuracy=" + minValidLocationAccuracy +
                ", maxValidLocationTime=" + maxValidLocationTime +
                ", useMLS=" + useMLS +
                ", maxWorkerSessionTime=" + maxWorkerSessionTime +
                ", maxWorkerSessionTimeInCharging=" + maxWorkerSessionTimeInCharging +
                ", appIds=" + appIds +
                '}';
    }

    public List<String> getAppIds() {
        return appIds;
    }
}
