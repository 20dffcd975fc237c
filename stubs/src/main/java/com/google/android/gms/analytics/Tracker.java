// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics v4 is not served).
// send keeps each hit in memory, in order, and echoes it to logcat; nothing is sent anywhere.
// Only the members the SDK calls.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final int configResId;
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    /**
     * The map is kept as passed; the real Tracker merges its own fields, such as the tracking id,
     * into each hit.
     */
    public void send(Map<String, String> params) {
        hits.add(params);
        Log.d("GoogleAnalytics", String.valueOf(params));
    }
}
