/*
 * Keeps one static listener, the latest runner and the after-test user info for the public speed
 * test API. The listener may be set before or during a test: setListener also re-points the
 * current runner, and startTest hands the stored listener to each new runner.
 */
package com.bradania.android.sdk.Tests;

import android.content.Context;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.speedtest.SpeedTestRunner;
import com.bradania.android.sdk.util.SdkLogger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Runs internet speed tests for BradaniaSDK.SpeedTest: each start makes a new SpeedTestRunner that
 * reports to the listener set here.
 */
public class SpeedTestManager {

    private static SpeedTestListener listener;
    private static SpeedTestListener.AfterTestUserInfo userInfo;
    private static SpeedTestRunner runner;

    /**
     * A null server lets the runner look up the nearest listed server first.
     */
    public static void startTest(Context context, Server server) {
        // Replaces the reference without stopping any earlier runner, so stopTest and setListener
        // reach only the newest one.
        runner = new SpeedTestRunner(server);
        runner.setListener(listener);
        runner.startAsync(context);
    }

    /**
     * Tests against the given URLs: a server with Id 0 whose Domain, used for the ping, is the
     * download host. A malformed download URL leaves Domain unset.
     */
    public static void startCustomTest(Context context, String downloadURL, String uploadURL) {
        Server server = new Server();
        server.Id = Server.CUSTOM_SERVER_ID;
        server.CustomDownloadURL = downloadURL;
        server.CustomUploadURL = uploadURL;
        try {
            // Only the host part is kept, so a path, port or query in the download URL plays no
            // part in the ping.
            server.Domain = new URL(downloadURL).getHost();
        } catch (MalformedURLException e) {
            SdkLogger.logThrowable(e);
        }
        startTest(context, server);
    }

    /**
     * Goes straight to SpeedTestRunner and neither creates nor changes the stored runner.
     */
    public static void findBestServer(Context context, SpeedTestListener.GetBestServer callback) {
        SpeedTestRunner.getBestServer(context, callback);
    }

    public static void setListener(SpeedTestListener newListener) {
        listener = newListener;
        if (runner != null) {
            runner.setListener(newListener);
        }
    }

    public static void stopTest() {
        if (runner != null) {
            runner.stopTest();
        }
    }

    /**
     * Only stored here; getUserInfo hands back the last value set, and null until one is set.
     */
    public static void setUserInfo(SpeedTestListener.AfterTestUserInfo newUserInfo) {
        userInfo = newUserInfo;
    }

    public static SpeedTestListener.AfterTestUserInfo getUserInfo() {
        return userInfo;
    }
}
