// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics is not served).
// logEvent keeps each event with its parameters in memory, in order, and echoes it to logcat;
// nothing is sent anywhere. Only the members the SDK calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final List<Bundle> params = Collections.synchronizedList(new ArrayList<Bundle>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Any name is kept as given, whereas the real logEvent checks length, characters and reserved
     * prefixes, and rejects names that break them.
     */
    public void logEvent(String name, Bundle parameters) {
        events.add(name);
        params.add(parameters);
        Log.d("FirebaseAnalytics", name + " " + parameters);
    }
}
