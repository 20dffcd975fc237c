/*
 * Gson model of the settings block, holding the passive-measurement values and the server lookup
 * read from the JSON key getServers; each stays null when its key is absent.
 */
package com.bradania.android.sdk.c.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Settings2 {

    @SerializedName("passiveMeasurement")
    @Expose
    private PassiveMeasurement passiveMeasurement;
    @SerializedName("getServers")
    @Expose
    private GetServers serverLookup;

    public PassiveMeasurement getPassiveMeasurement() {
        return passiveMeasurement;
    }

    public GetServers getServerLookup() {
        return serverLookup;
    }

    @Override
    public String toString() {
        return "Settings{" +
                "passiveMeasurement=" + passiveMeasurement +
                ", getServers=" + serverLookup +
                '}';
    }
}
