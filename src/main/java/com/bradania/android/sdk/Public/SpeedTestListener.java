/*
 * Listener with one callback for each phase of a speed test (server lookup, ping, download,
 * upload) and one for each outcome (result, interruption, fatal error, warning). Two nested
 * single-method callbacks serve the server lookup and the user information sent back after the
 * test.
 */
package com.bradania.android.sdk.Public;

/**
 * Events of the internet speed test, delivered on the main thread by SpeedTestRunner.
 */
public interface SpeedTestListener {

    void onTestStarted();

    void onFindingBestServerStarted();

    void onFetchServerFailed();

    void onPingStarted();

    void onPingFinished(int ping);

    void onDownloadTestStarted();

    /**
     * Progress carries a percentage, the current speed and the megabytes transferred so far; the
     * upload callback has the same shape.
     */
    void onDownloadTestProgress(int percent, double speed, double transferredMb);

    void onDownloadTestFinished(double speed);

    void onUploadTestStarted();

    void onUploadTestProgress(int percent, double speed, double transferredMb);

    void onUploadTestFinished(double speed);

    void onTestFinished(SpeedTestResult result);

    void onTestInterrupted(String message);

    void onTestFatalError(String message);

    void onTestWarning(String message);

    /**
     * Receives the chosen server, or null when the lookup failed.
     */
    interface GetBestServer {
        void getBestServerCallback(Server server);
    }

    /**
     * Receives the IP address and provider the result server saw, or nulls when saving failed.
     */
    interface AfterTestUserInfo {
        void getUserInfoCallback(String ip, String provider);
    }
}
