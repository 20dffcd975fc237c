/*
 * Gson model of one configured job: an id, a grid size, the app ids and SDK versions it lists, its
 * test and ignore areas, and its commands. Each list stays null when its key is absent, so callers
 * must check before iterating.
 */
package com.bradania.android.sdk.c.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Job {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("gridSize")
    @Expose
    private long gridSize;
    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;
    @SerializedName("sdkVersions")
    @Expose
    private List<String> sdkVersions = null;
    @SerializedName("testAreas")
    @Expose
    private List<TestArea> testAreas = null;
    @SerializedName("ignoreAreas")
    @Expose
    private List<IgnoreArea> ignoreAreas = null;
    /**
     * Still parsed from the JSON but has no getter, so nothing outside this class can read it.
     */
    @Deprecated
    @SerializedName("actionBufferExpireTime")
    @Expose
    private long actionBufferExpireTime = 0;
    @SerializedName("commands")
    @Expose
    private List<Command> commands = null;


    public String getId() {
        return id;
    }

    public List<TestArea> getTestAreas() {
        return testAreas;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public long getGridSize() {
        return gridSize;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getSdkVersions() {
        return sdkVersions;
    }
}
