/*
 * Gson model of one command entry in a job, mapping the JSON keys id, command, connectionType,
 * count, areaInterval, gridInterval and runInRoaming to private fields that have getters but no
 * setters, so values come only from parsing.
 */
package com.bradania.android.sdk.c.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Command {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("command")
    @Expose
    private String command;
    @SerializedName("connectionType")
    @Expose
    private String connectionType;
    @SerializedName("count")
    @Expose
    private long count;
    @SerializedName("areaInterval")
    @Expose
    private long areaInterval;
    @SerializedName("gridInterval")
    @Expose
    private long gridInterval;
    /**
     * Stays false when the key is absent.
     */
    @SerializedName("runInRoaming")
    @Expose
    private boolean runInRoaming;

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public long getCount() {
        return count;
    }

    public long getAreaInterval() {
        return areaInterval;
    }

    public long getGridInterval() {
        return gridInterval;
    }

    public boolean getRunInRoaming() {
        return runInRoaming;
    }

    @Override
    public String toString() {
        // Lists every parsed field, for logging.
        return "Command{" +
                "id='" + id + '\'' +
                ", command='" + command + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", count=" + count +
                ", areaInterval=" + areaInterval +
                ", gridInterval=" + gridInterval +
                ", runInRoaming=" + runInRoaming +
                '}';
    }
}
