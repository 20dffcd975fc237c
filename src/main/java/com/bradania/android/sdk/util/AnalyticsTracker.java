/*
 * Sends analytics events through one shared tracker that initTracker builds from the
 * R.xml.global_tracker configuration. Any event sent before initTracker has run is dropped, and
 * only a log line records it.
 */
package com.bradania.android.sdk.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bradania.wifiscan.R;

/**
 * Analytics
 */

public class AnalyticsTracker {
    private static Tracker tracker;

    public static void sendEvent(String category, String action) {
        // Events sent before initTracker are not queued. They are lost after a single log message.
        if (tracker == null) {
            SdkLogger.logMessage("GA not initialized!");
            return;
        }

        SdkLogger.logMessage("GA::sendEvent:" + category + " - " + action);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    /**
     * Initialize the global analytics tracker. If a tracker
     * already exists, this call does nothing.
     *
     * @param context The application context.
     */
    public static synchronized void initTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        if (tracker == null) {
            // Because this null check runs inside the synchronized method, repeated or concurrent
            // calls keep the first tracker created.
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
    }
}
