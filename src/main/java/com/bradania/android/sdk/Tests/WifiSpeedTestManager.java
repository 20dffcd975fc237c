/*
 * Holds the listener and the latest WifiSpeedTest in static fields, so a listener set before or
 * during a run reaches that run.
 */
package com.bradania.android.sdk.Tests;

import android.content.Context;

import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Tests.wifi.WifiSpeedTest;

/**
 * Runs Wi-Fi speed tests for BradaniaSDK.WifiSpeedTest. A WifiSpeedTest runs only once, so each
 * start makes a new one.
 */
public class WifiSpeedTestManager {

    private static WifiSpeedTestListener listener;
    private static WifiSpeedTest test;

    public static void setListener(WifiSpeedTestListener newListener) {
        listener = newListener;
        if (test != null) {
            test.setListener(newListener);
        }
    }

    /**
     * timeoutSeconds, when given, is the length of the measurement (at least 4 s; 10 s when null).
     * The test takes no location input, so lastLocationAccuracy is not used.
     */
    public static void startWifiTest(Context context, Integer timeoutSeconds, Double lastLocationAccuracy) {
        // Each start makes a new test. The previous reference is dropped without being stopped, so
        // stopWifiTest reaches only this one.
        test = new WifiSpeedTest();
        test.setListener(listener);
        if (timeoutSeconds != null) {
            test.setTestDuration(timeoutSeconds);
        }
        test.startAsync(context);
    }

    /**
     * Does nothing before the first start; after that it stops only the newest test.
     */
    public static void stopWifiTest() {
        if (test != null) {
            test.stopTest();
        }
    }
}
