/*
 * Maps an issue code to the fixed label the report carries. For example, 2 gives "SlowConnection"
 * and 9 gives "9".
 */
package com.bradania.android.sdk.Public.Model;

/**
 * Names the kind of connection issue a user reports, for the "ConnectionIssue" field of the
 * report. An unknown code is sent as its number.
 */
public class ConnectionIssue {

    public static String getString(int code) {
        switch (code) {
            case 0: return "Unknown";
            case 1: return "NoConnection";
            case 2: return "SlowConnection";
            case 3: return "UnstableConnection";
            case 4: return "CallDropped";
            case 5: return "NoSignal";
            // Negative codes end up here too, so -1 is sent as "-1".
            default: return String.valueOf(code);
        }
    }
}
