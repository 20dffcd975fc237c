/*
 * Top-level Gson model of the parsed configuration: a version, timing and limit numbers, the
 * sendAdID flag, a list of Job entries and a Settings2 block. The region carries no Gson
 * annotations and is set through setRegion, which normalises its case.
 */
package com.bradania.android.sdk.c.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Config {

    @SerializedName("version")
    @Expose
    private long version;
    @SerializedName("lastModified")
    @Expose
    private long lastModified;
    @SerializedName("checkInterval")
    @Expose
    private long checkInterval;
    @SerializedName("maxMobileMB")
    @Expose
    private long maxMobileMB;
    @SerializedName("sendAdID")
    @Expose
    private boolean sendAdID = false;
    /**
     * Stays null when the JSON has no jobs key, so callers must check before iterating.
     */
    @SerializedName("jobs")
    @Expose
    private List<Job> jobs = null;
    @SerializedName("settings")
    @Expose
    private Settings2 settings = null;
    /**
     * Not included in toString.
     */
    String region = null;

    public String getRegion() {
        return region;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public long getMaxMobileMB() {
        return maxMobileMB;
    }

    public boolean isSendAdID() {
        return sendAdID;
    }

    public Settings2 getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return "Config{" +
                "version=" + version +
                ", lastModified=" + lastModified +
                ", checkInterval=" + checkInterval +
                ", maxMobileMB=" + maxMobileMB +
                ", sendAdID=" + sendAdID +
                ", jobs=" + jobs +
                ", settings=" + settings +
                '}';
    }

    public void setRegion(String region) {
        // Upper-cases non-empty values, so "eu" is stored as "EU"; null and "" are stored
        // unchanged.
        this.region = region != null && !region.isEmpty() ? region.toUpperCase() : region;
    }
}
