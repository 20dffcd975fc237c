/*
 * Callbacks one Wi-Fi speed test raises: its start, the ping to the router and its result,
 * progress, then one ending (finished, interrupted or fatal), with warnings in between.
 */
package com.bradania.android.sdk.Public;

/**
 * Events of the Wi-Fi (LAN) speed test, delivered on the main thread by WifiSpeedTest.
 */
public interface WifiSpeedTestListener {

    void onTestStarted();

    void onPingStarted();

    void onPingFinished(int ping);

    void onTestProgress(int percent, double speed, double transferredMb);

    void onTestFinished(WifiSpeedTestResult result);

    void onTestInterrupted(WifiSpeedTestError error);

    void onTestFatalError(WifiSpeedTestError error);

    void onTestWarning(WifiSpeedTestError error);
}
