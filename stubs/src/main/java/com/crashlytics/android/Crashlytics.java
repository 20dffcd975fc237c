// Stand-in for com.crashlytics.android.Crashlytics of the retired Fabric crash reporter (no
// registry serves it). It keeps what the reporter would attach to the next crash report - the
// log lines, the reported exceptions and the user id - in memory and echoes them to logcat;
// nothing is sent anywhere. Only the members the SDK calls.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    /**
     * Grows without limit, whereas the real reporter keeps only a capped tail of log text for each
     * report.
     */
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    public static volatile String userIdentifier;

    public static void log(String msg) {
        logs.add(msg);
        Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
