// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics v4,
// play-services-analytics, is not served and its service is shut down). newTracker gives a
// Tracker for the given XML configuration resource. Only the members the SDK calls.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * No XML is read here, so unlike the real method, the resource's settings never reach the
     * Tracker.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
