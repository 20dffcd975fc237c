package com.bradania.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.bradania.android.sdk.Helpers.GdprHelper;
import com.bradania.android.sdk.Public.IWifiCareDownloadUserSettings;
import com.bradania.android.sdk.Public.IWifiCareUploadUserSettings;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Tests.SpeedTestManager;
import com.bradania.android.sdk.Tests.WifiSpeedTestManager;
import com.bradania.android.sdk.util.ProbePreferences;

/**
 * Static entry points of the SDK. Most methods return silently on a null context and hand the
 * application context on to BaseProbe or a test manager.
 */
public final class BradaniaSDK {


    /**
     * Requests the location permissions if any of them is not granted yet.
     * From Android 10 on, background location is requested too.
     * @param activity activity that asks the user
     */
    public static final void askPermissions(final Activity activity) {
        // A null activity is ignored rather than throwing.
        if (activity == null) return;
        // From Android 10 (Q) on, background location is a separate permission, so it is checked
        // and requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                // Up to Android 10, all three permissions are requested even if only one is
                // missing. The result reaches the activity with request code 9876.
                String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"};
                // From Android 11 on, a request for background location together with foreground
                // location is ignored: foreground first, then background alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    permissions = ContextCompat.checkSelfPermission(activity, permissions[0]) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(activity, permissions[1]) == PackageManager.PERMISSION_GRANTED
                            ? new String[]{permissions[2]} : new String[]{permissions[0], permissions[1]};
                }
                ActivityCompat.requestPermissions(activity, permissions, 9876);
            }
        } else if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // Uses the same request code 9876 as the Q branch, so one result handler in the
            // activity covers both paths.
            ActivityCompat.requestPermissions(activity,
                    new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"},
                    9876);
        }
    }


    /**
     * Initialization of the SDK: Firebase apps, background workers,
     * UPnP stats and alarms.
     */
    public static final void init(final Context context) {
        // A null context skips the whole start-up, so no worker, alarm or Firebase app is set up.
        if (context == null) return;
        // Passes the application context because workers, receivers and callbacks started from
        // here outlive any single activity.
        BaseProbe.init(context.getApplicationContext());
    }


    public static final class Probe {

        /**
         * Passes a received Firebase message to the SDK.
         * Messages from other senders are ignored.
         */
        public static void sendMessage(final Context context, final RemoteMessage remoteMessage) {
            if (context == null) return;
            // remoteMessage is not null-checked here. A null message fails inside BaseProbe's try
            // block and is only logged there.
            BaseProbe.sendMessage(context.getApplicationContext(), remoteMessage);
        }


        /**
         * This is the sender id the SDK's Firebase app is built with. sendMessage drops messages
         * from any other sender.
         */
        public static String getSenderID() {
            return BaseProbe.getSenderId();
        }


        /**
         * Has the same effect as the top-level setBackgroundNetworkTesting, which stores the same
         * preference.
         */
        @Deprecated
        public static void setBackgroundNetworkTesting(Context context, boolean value) {
            if (context == null) return;
            ProbePreferences.getInstance(context.getApplicationContext()).setSettingsBackgroundNetworkTesting(value);
        }


        /**
         * Enqueues a one-time run of the config worker.
         */
        public static void startConfigTest(final Context context) {
            if (context == null) return;
            BaseProbe.startConfigTest(context.getApplicationContext());
        }


        /**
         * Enqueues a one-time run of the passive worker.
         */
        public static void startPassiveWorkerOnce(final Context context) {
            if (context == null) return;
            BaseProbe.startPassiveWorkerOnce(context.getApplicationContext());
        }


        /**
         * Enqueues a one-time run of the backup worker.
         */
        public static void startBackupWorkerOnce(final Context context) {
            if (context == null) return;
            BaseProbe.startBackupWorkerOnce(context.getApplicationContext());
        }
    }



    /**
     * Enables or disables background network testing.
     * @param context application or activity context
     * @param value true or false option
     */
    public static void setBackgroundNetworkTesting(Context context, boolean value) {
        if (context == null) return;
        ProbePreferences.getInstance(context.getApplicationContext()).setSettingsBackgroundNetworkTesting(value);
    }


    /**
     * Enables or disables sharing the user's location.
     * @param context application or activity context
     * @param value true or false option
     */
    public static void setShareLocation(Context context, boolean value) {
        if (context == null) return;
        ProbePreferences.getInstance(context.getApplicationContext()).setSettingsShareLocation(value);
    }


    /**
     * Passes the user's GDPR consent to the SDK.
     */
    public static final void isGDPR(final Context context, boolean accept) {
        // The context is passed as given. It is neither null-checked nor turned into the
        // application context here.
        GdprHelper.setGdprAccepted(context, accept);
    }


    public static void reportConnectionIssue(Context context, int issueCode, String phoneNumber) {
        // The context is neither null-checked nor reduced to the application context, and each
        // call builds a new reporter.
        BaseProbe.reportConnectionIssue(context, issueCode, phoneNumber);
    }


    public static final class SpeedTest {

        /**
         * Start new speed test.
         * @param context application or service context
         */
        public static void startTest(final Context context) {
           // A null server leaves the choice of server to SpeedTestManager.
           startTest(context, null);
        }


        /**
         * Start new speed test.
         * @param context application or service context
         * @param newServer manually set specific server, or null
         */
        public static void startTest(final Context context, final Server newServer) {
            if (context == null) return;
            SpeedTestManager.startTest(context.getApplicationContext(), newServer);
        }




        /**
         * Start a speed test against custom download and upload URLs.
         */
        public static void startTest(Context context, String downloadURL, String uploadURL) {
            if (context == null) return;
            // Neither URL is checked here. They reach SpeedTestManager as given, null included.
            SpeedTestManager.startCustomTest(context.getApplicationContext(), downloadURL, uploadURL);
        }




        /**
         * Finds the best server.
         * @param context   application or service context
         * @param listener  pass result as Server object
         */
        public static void getBestServer(final Context context, final SpeedTestListener.GetBestServer listener) {
            // The search is skipped when the listener is null, because the result would have
            // nowhere to go.
            if (context == null || listener == null) return;
            // Unlike startTest, this passes the context as given rather than the application
            // context.
            SpeedTestManager.findBestServer(context, listener);
        }



        /**
         * Register a listener to get notified about what is happening within
         * the internal Speed Test.
         * @param listener SpeedTestListener
         */
        public static void setOnSpeedTestListener(final SpeedTestListener listener) {
            // The listener reaches SpeedTestManager as is; null is not filtered out.
            SpeedTestManager.setListener(listener);
        }


        /**
         * Interrupts the running Speed Test.
         */
        public static void interruptTest() {
            // Needs no context; it stops whatever test SpeedTestManager is running.
            SpeedTestManager.stopTest();
        }


        /**
         * Sets the listener that adds user information to the speed test results.
         * @param listener AfterTestUserInfo object
         */
        public static void setAfterTestUserInfoListener(final SpeedTestListener.AfterTestUserInfo listener) {
            SpeedTestManager.setUserInfo(listener);
        }
    }






    /**
     * These methods perform and configure the Wifi Speed test.
     */
    public static final class WifiSpeedTest {

        /**
         * Get test results in Wifi speed test
         * @param listener WifiSpeedTestListener
         */
        public static void setOnWifiSpeedTestListener(final WifiSpeedTestListener listener) {
            WifiSpeedTestManager.setListener(listener);
        }


        public static void startTest(final Context context) {
            if (context == null) return;
            // Both values are null, so the timeout and location accuracy are left to
            // WifiSpeedTestManager.
            WifiSpeedTestManager.startWifiTest(context.getApplicationContext(), null, null);
        }

        public static void startTest(final Context context, final int timeoutSeconds) {
            if (context == null) return;
            // Location accuracy is not known here and is passed as null.
            WifiSpeedTestManager.startWifiTest(context.getApplicationContext(), timeoutSeconds, null);
        }


        public static void startTest(final Context context, final double lastLocationAccuracy) {
            if (context == null) return;
            // When only the accuracy is given, the timeout is fixed at 60 seconds.
            WifiSpeedTestManager.startWifiTest(context.getApplicationContext(), 60, lastLocationAccuracy);
        }


        public static void startTest(final Context context, final int timeoutSeconds, final double lastLocationAccuracy) {
            if (context == null) return;
            // The primitives are boxed, since the manager also accepts null for either value.
            WifiSpeedTestManager.startWifiTest(context.getApplicationContext(), timeoutSeconds, lastLocationAccuracy);
        }


        public static void interruptTest() {
            WifiSpeedTestManager.stopWifiTest();
        }
    }





    /**
     * WifiCare - speed tests run by a worker with settings kept on the server.
     */
    public static final class WifiCare {


        /**
         * Starts a WifiCare speed test by the user.
         */
        public static void startTestManually(final Context context) {
            if (context == null) return;
            // Unlike the test starters, this passes the context unconverted. The run is marked as
            // user-started in BaseProbe.
            BaseProbe.startWifiCareOnce(context);
        }


        /**
         * Uploads the WifiCare settings to the server.
         */
        public static void uploadSettingsToTheServer(
                final Context context, final Settings settings, final IWifiCareUploadUserSettings listener) {
            if (context == null) return;
            // If the app profile does not allow WifiCare, BaseProbe returns early and the listener
            // is never called.
            BaseProbe.uploadSettings(context, settings, listener);
        }


        /**
         * Downloads the WifiCare settings from the server.
         * @param listener Settings object
         */
        public static void downloadSettingsFromTheServer(
                final Context context, final IWifiCareDownloadUserSettings listener) {
            if (context == null) return;
            // As with the upload, the listener gets no callback at all when WifiCare is not
            // allowed.
            BaseProbe.downloadSettings(context, listener);
        }
    }
}
