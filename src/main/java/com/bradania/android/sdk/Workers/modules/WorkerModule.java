/*
 * Contract for sampling modules that count state on each location fix, report JSON results, and
 * support reset, stop and release.
 */
package com.bradania.android.sdk.Workers.modules;

import android.location.Location;

import org.json.JSONObject;

public interface WorkerModule {
    JSONObject getJsonResult(boolean withLocation);

    boolean hasData();

    String getName();

    void onLocation(Location location);

    Object getResultByType(int resultType);

    void stop();

    void release();

    void reset();

    Location getLocation();
}
