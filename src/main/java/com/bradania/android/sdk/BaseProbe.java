/*
 * Sets up and drives the SDK's background work on Android. init runs a fixed chain: it creates a
 * default Firebase app when the host has none, creates the SDK's own named Firebase app and sends
 * its messaging tokens to the server, enqueues periodic WorkManager jobs, and starts the UPnP
 * stats and alarms. Most steps first ask AppProfile whether a feature is allowed, and they log and
 * return when it is not. Each init* step wraps its work in a try block, so a failure in one does
 * not stop the later ones. Other package-level methods enqueue one-time runs of the same workers
 * under separate unique names, forward incoming messages by sender, and pass WifiCare settings
 * calls through the same permission check.
 */
package com.bradania.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.bradania.android.sdk.Helpers.ConnectionIssueReporter;
import com.bradania.android.sdk.Helpers.UPnPInternetStats;
import com.bradania.android.sdk.Public.IWifiCareDownloadUserSettings;
import com.bradania.android.sdk.Public.IWifiCareUploadUserSettings;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Services.ProbeFirebaseMessagingService;
import com.bradania.android.sdk.Tests.AppProfile;
import com.bradania.android.sdk.speedtest.SpeedTestRunner;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.AlarmWifiCareReceiver;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.Workers.WifiCareConfigWorker;
import com.bradania.android.sdk.Workers.WifiCareWorker;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.concurrent.TimeUnit;

/**
 * Has only static members, so it is used without instances; the three decoded fields below are
 * computed once at class load and shared by every call.
 */
public final class BaseProbe  {

    /**
     * Decoded by CommonUtils.decodeBinary; used as the sender id of every Firebase app built by
     * initFirebaseApp, as the entity when fetching the second token, and as the only sender whose
     * messages sendMessage forwards.
     */
    private final static String gcmSenderId = CommonUtils.decodeBinary("100111 110011 101011 001011 011011 001011 100011 111011 010011 110011 001011 000111");
    /**
     * Decoded the same way and set as the application id in every app built by initFirebaseApp.
     */
    private final static String applicationId = CommonUtils.decodeBinary("000011 111011 101011 1000011 0100011 000111 000111 100011 1000011 101011 000011 0100011 110011 0100011 010011 1100011 010111 0010011 1001011 1111011 0100111 0010011 0111011 1000011 010111 100111 110011 101011 001011 011011 001011 100011 111011 010011 110011 001011 000111 010111 100011");
    /**
     * Name of the SDK's own Firebase app, looked up and created in initProbe apart from the host's
     * default app.
     */
    private final static String appName = CommonUtils.decodeBinary("1001101 0100101 1000001 0100101 0100001 1001001 0011001 1111101 1010001 0100001 1111001 0100101 0000101");


    //
    // Init
    //
    static final void init(Context context) {

        // Firebase apps come first because initProbe fetches tokens from the named app; the
        // workers, UPnP and alarms follow.
        initDefaultFirebaseProject(context);

        initProbe(context);

        // The periodic jobs use fixed unique names, so a repeated init creates no duplicates: KEEP
        // leaves the config, passive and backup schedules as they are, while the WifiCare jobs use
        // REPLACE and start over.
        initConfigWorker(context);

        initPassiveWorker(context);

        initBackupWorker(context);


        initUPnP(context);


        initWifiCareWorker(context);


        // This call and the analytics event are outside any try block in init, so an exception
        // from setting the alarm reaches the caller and the event is not logged.
        AlarmReceiver.setAlarm(context);

        CommonUtils.logAnalyticsEvent(context, "B_SDK_init");


    }

    /**
     * Builds the default-named app from the SDK's own options and returns it, or returns null when
     * building fails. One such case is an app with the default name that already exists, since
     * initFirebaseApp catches that exception and returns null. A null context throws at
     * getApplicationContext and also ends in a null return.
     */
    public static FirebaseApp initDefaultFirebaseApp(Context context) {
        try {
            context = context.getApplicationContext();
            return initFirebaseApp(context, FirebaseApp.DEFAULT_APP_NAME);
        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logMessage("### BASE:initDefaultFirebaseApp() MAIN CRASH ### -> " + e.getMessage());
            return null;
        }
    }

    static void initDefaultFirebaseProject(final Context context) {
        SdkLogger.logMessage("BASE:initDefaultFirebaseProject()");
        try {

            // initializeApp(context) returns the existing default app, or builds one from the
            // host's resources; it returns null only when those options cannot be found, and only
            // then is the default slot filled with the SDK's options.
            if (FirebaseApp.initializeApp(context) == null) {
                initFirebaseApp(context, FirebaseApp.DEFAULT_APP_NAME);
            }

        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logMessage("### BASE:initDefaultFirebaseProject() -> " + e.getMessage());
        }
    }



    /**
     * Reuses or creates the SDK's named Firebase app and fetches two messaging tokens from it. The
     * instance-id token arrives through an async task; a second token for gcmSenderId is fetched
     * on a new thread. Both paths store their token in ProbePreferences and send it with
     * sendRegistrationIdToServer.
     */
    static void initProbe(Context context) {
        try {

            context = context.getApplicationContext();
            // The parameter is reassigned above, so this final copy is what the listener and the
            // thread below capture.
            final Context appContext = context;
            // Check the permission
            if (!AppProfile.getProfile(appContext).isProbeCommandsAllowed()) {
                SdkLogger.logMessage("ProbeCommands - permission denied");
                Log.d("BRADANIA_SDK_LOG", "01 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return;
            }

            SdkLogger.logMessage("BaseProbe::init():START");


            //
            // Firebase app of the SDK
            //
            FirebaseApp fApp = null;
            try {
                // getInstance throws IllegalStateException while no app with this name exists, as
                // on the first init in a process; the catch only logs and leaves fApp null, so it
                // is created next.
                fApp = FirebaseApp.getInstance(appName);
            } catch (IllegalStateException e) {
                SdkLogger.logCrashlytics(e, appContext);
                SdkLogger.logMessage("@ BaseProbe::init():FApp didn't init. " + e.getMessage());
            }

            if (fApp == null) {
                fApp = initFirebaseApp(appContext, appName);
            }

            //
            // Get FCM token
            //
            final FirebaseApp fApp1 = fApp;
            // The listener runs once the task completes. If the task failed, getResult throws, the
            // catch below logs it, and no token is stored or sent on that run.
            FirebaseInstanceId.getInstance(fApp).getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    try {

                        if (task.getResult() == null) {
                            SdkLogger.logMessage("@ BaseProbe::init():FCM TOKEN task.getResult() == null. Can't get token!");
                            return;
                        }

                        final String newFCMToken = task.getResult().getToken();

                        // The stored second token is passed along with the new first one, so this
                        // call carries both values.
                        String oldFCMToken = ProbePreferences.getInstance(appContext).getLastFcmToken();
                        String oldFCMToken2 = ProbePreferences.getInstance(appContext).getLastFcmToken2();
                        // changed is true only when the token changed since the last run. The new
                        // token is stored before the send, so the next run sends with changed false
                        // even if this send failed.
                        boolean changed = !newFCMToken.contentEquals(oldFCMToken);
                        ProbePreferences.getInstance(appContext).setLastFcmToken(newFCMToken);

                        ProbeFirebaseMessagingService.sendRegistrationIdToServer(
                                appContext,
                                changed,
                                newFCMToken,
                                oldFCMToken2);
                        SdkLogger.logMessage("BaseProbe::init():FCM TOKEN LIB: " + newFCMToken);

                    } catch (Exception e) {
                        SdkLogger.logCrashlytics(e, appContext);
                        SdkLogger.logMessage("@ init()::onComplete(): " + e.getMessage());
                    }
                }

            });


            //
            // Second FCM token
            //
            Thread fcmThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getToken with a sender id and scope is a blocking network call, which is
                        // why it runs on its own thread instead of the caller's.
                        String token = FirebaseInstanceId.getInstance(fApp1).getToken(gcmSenderId, "FCM");

                        String oldFCMToken = ProbePreferences.getInstance(appContext).getLastFcmToken2();
                        boolean changed = !token.contentEquals(oldFCMToken);
                        // Only a non-empty token that differs from the stored one is saved and
                        // sent. The first-token argument is empty, so this call reports only the
                        // second token, and changed is always true when it is made.
                        if (!token.isEmpty() && changed) {
                            ProbePreferences.getInstance(appContext).setLastFcmToken2(token);
                            ProbeFirebaseMessagingService.sendRegistrationIdToServer(appContext, changed, "", token);
                        }

                    } catch (Exception e) {
                        SdkLogger.logCrashlytics(e, appContext);
                        SdkLogger.logMessage("@ init()::onComplete(): " + e.getMessage());
                    }
                }

            });
            // The thread is not joined, so initProbe returns before the token is fetched; the
            // success log below does not mean that either token was sent.
            fcmThread.start();

            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 01 successfully initialized");

        } catch (Throwable e) {
            // Throwable is caught so that Errors are logged too instead of leaving init; each is
            // wrapped in an Exception before being passed to logCrashlytics.
            SdkLogger.logCrashlytics(new Exception(e), context);
            SdkLogger.logMessage("### BASE:init() MAIN CRASH ### -> " + e.getMessage());
        }
    }








    //
    // Init configWorker
    //
    private static void initConfigWorker(Context context) {
        try {

            // The method returns only when probe commands and background jobs are both denied;
            // either permission alone is enough to schedule the config job.
            if (!AppProfile.getProfile(context).isProbeCommandsAllowed() &&
                    !AppProfile.getProfile(context).isBackgroundJobAllowed()) {
                SdkLogger.logMessage("BaseProbe::initConfigWorker: BackgroundJob - permission denied");
                Log.d("BRADANIA_SDK_LOG", "03 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return;
            }

            Constraints commandWorkerConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // 15 minutes is the shortest period WorkManager accepts for periodic work. A retried
            // run first waits 10 s, and with EXPONENTIAL backoff the wait doubles on each further
            // retry: 10 s, 20 s, 40 s, up to WorkManager's cap.
            PeriodicWorkRequest configJob = new PeriodicWorkRequest.Builder(
                    ConfigWorker.class,
                    15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                    .setConstraints(commandWorkerConstraints)
                    .addTag("CONFIG_COMMAND_WORKER")
                    .build();

            // KEEP leaves an already enqueued job with this name untouched, so calling init on
            // every app start does not reset the 15-minute schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CONFIG_COMMAND_WORKER", ExistingPeriodicWorkPolicy.KEEP, configJob);
            SdkLogger.logMessage("BaseProbe::initConfigWorker() - job initialized");
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 03 successfully initialized");

        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logMessage("### BASE:initConfigWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }





    //
    // InitBackupWorker
    //
    private static void initBackupWorker(Context context) {
        try {

            // No AppProfile check is made for this worker. It runs every 30 minutes, only on an
            // unmetered network such as Wi-Fi, and KEEP preserves an existing schedule.
            Constraints backupConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .build();

            PeriodicWorkRequest backupJob = new PeriodicWorkRequest.Builder(
                    BackupWorker.class,
                    30, TimeUnit.MINUTES)
                    .setConstraints(backupConstraints)
                    .addTag("BackupWorker")
                    .build();

            WorkManager.getInstance(context).enqueueUniquePeriodicWork("BackupWorker", ExistingPeriodicWorkPolicy.KEEP, backupJob);
            SdkLogger.logMessage("BaseProbe::initBackupWorker() - job initialized");

        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logMessage("### BASE:initBackupWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }







    //
    // InitPassiveWorker
    //
    private static void initPassiveWorker(Context context) {
        try {

            if (!AppProfile.getProfile(context).isPassiveWorkerAllowed()) {
                SdkLogger.logMessage("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                Log.d("BRADANIA_SDK_LOG", "02 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return;
            }

            // The request has no constraints, so it may run every 15 minutes whatever the network
            // state.
            PeriodicWorkRequest passiveJob = new PeriodicWorkRequest.Builder(
                    PassiveWorker.class,
                    15, TimeUnit.MINUTES)
                    .addTag("PASSIVE_WORKER")
                    .build();

            WorkManager.getInstance(context).enqueueUniquePeriodicWork("PASSIVE_WORKER", ExistingPeriodicWorkPolicy.KEEP, passiveJob);

            // PW_registered is logged only after the enqueue succeeds; a failure logs
            // PW_registration_error in the catch, before the crash report.
            CommonUtils.logAnalyticsEvent(context, "PW_registered");
            SdkLogger.logMessage("BaseProbe::initPassiveWorker() - worker initialized");
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 02 successfully initialized");

        } catch (Exception e) {
            CommonUtils.logAnalyticsEvent(context, "PW_registration_error");
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logMessage("### BASE:initPassiveWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }




    // Create App in Firebase project
    private static FirebaseApp initFirebaseApp(final Context context, final String name) {
        try {
            // The options carry only the application id and sender id from the fields above.
            // initializeApp throws IllegalStateException when an app with this name already
            // exists, and any exception ends in the null return below.
            return FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId(applicationId)
                    .setGcmSenderId(gcmSenderId)
                    .build(), name);
        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logMessage("### BASE:initFirebaseApp() MAIN CRASH ### -> " + e.getMessage());
        }
        return null;
    }



    //
    // Start a WifiCare test by the user
    //
    static void startWifiCareOnce(final Context context) {
        // The owner USER is the only input data, while the periodic WifiCare request in
        // initWifiCareWorker is built without input data, so manual and scheduled runs differ by
        // this value.
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("owner", "USER");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WifiCareWorker.class)
                .setInputData(dataBuilder.build())
                .build();
        // REPLACE cancels a manual run that is still pending or running before enqueuing this one.
        // No AppProfile check or try block is here, so exceptions from WorkManager reach the
        // caller.
        WorkManager.getInstance(context).enqueueUniqueWork("WifiCareWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
    }


    private static void initWifiCareWorker(Context context) {
        try {

            if (!AppProfile.getProfile(context).isWifiCareAllowed()) {
                SdkLogger.logMessage("BaseProbe::initWifiCareWorker: WifiCareWorker - permission denied");
                Log.d("BRADANIA_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return;
            }


            // Set the WifiCare alarm
            AlarmWifiCareReceiver.setAlarm(context);


            // Periodic WifiCare test worker
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WifiCareWorker.class, 30, TimeUnit.MINUTES)
                    .addTag("WifiCareWorker")
                    .build();
            // Unlike the KEEP used for the other workers, REPLACE cancels the existing WifiCare
            // schedule and starts a new 30-minute one on every init.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("WifiCareWorker", ExistingPeriodicWorkPolicy.REPLACE, request);


            // Periodic WifiCare settings worker

            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = builder.build();

            // The settings job runs every 12 hours and only while a network is connected; REPLACE
            // restarts this schedule on each init too.
            PeriodicWorkRequest settingsRequest = new PeriodicWorkRequest.Builder(WifiCareConfigWorker.class, 12, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .addTag("WifiCareConfigWorker")
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("WifiCareConfigWorker", ExistingPeriodicWorkPolicy.REPLACE, settingsRequest);


            SdkLogger.logMessage("BaseProbe::initWifiCareWorker() - worker initialized");
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 08 successfully initialized");

        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logMessage("### BASE:initPassiveWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }



    //
    // Start config command
    //
    static void startConfigTest(final Context context) {
        try {
            // Its unique name differs from the periodic CONFIG_COMMAND_WORKER, so this extra run
            // leaves the periodic job alone; a second call cancels a manual run still pending or
            // running.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                    .build();
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logMessage("### BASE:startJobManually() MAIN CRASH ### -> " + e.getMessage());
        }
    }


    //
    // Start the passive worker once
    //
    static void startPassiveWorkerOnce(final Context context) {
        try {
            if (AppProfile.getProfile(context).isPassiveWorkerAllowed()) {

                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PassiveWorker.class).build();

                // Any earlier one-time passive run with this name is cancelled before the new
                // request is enqueued.
                WorkManager.getInstance(context).cancelUniqueWork("PASSIVE_WORKER_ONE_TIME");
                WorkManager.getInstance(context).enqueueUniqueWork(
                        "PASSIVE_WORKER_ONE_TIME",
                        ExistingWorkPolicy.REPLACE,
                        request);

                CommonUtils.logAnalyticsEvent(context, "BP_start_passive_once");

                Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 06 successfully initialized");

            } else {
                SdkLogger.logMessage("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                Log.d("BRADANIA_SDK_LOG", "06 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }
    }



    //
    // Start backup once
    //
    static void startBackupWorkerOnce(final Context context) {
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class)
                    .build();

            // As with the passive worker, an earlier manual backup run is cancelled first. No
            // AppProfile check is made, and the periodic job's UNMETERED constraint does not apply
            // to this request.
            WorkManager.getInstance(context).cancelUniqueWork("BackupWorker_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "BackupWorker_ONE_TIME",
                    ExistingWorkPolicy.REPLACE,
                    request);

            CommonUtils.logAnalyticsEvent(context, "BP_start_backup_once");
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 07 successfully initialized");

        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }
    }







    // Start the UPnP stats; started again when Wifi connects
    private static void initUPnP(final Context context) {
        // Acts on the shared SpeedTestRunner.upnpManager in three cases. A manager that exists but
        // is not done is left alone. One that is done and valid needs nothing. When it is null, or
        // done but not valid, a new manager is created and started, and the connectivity receiver
        // is registered.
        SdkLogger.logMessage("BaseProbe::initUPnP");
        try {
            // Wait until init done
            if (SpeedTestRunner.upnpManager != null && !SpeedTestRunner.upnpManager.isDone()) {
                SdkLogger.logMessage("BaseProbe::initUPnP: !isInitFinished()");
                return;
            } else {

                // Already inited
                if (SpeedTestRunner.upnpManager != null &&
                        SpeedTestRunner.upnpManager.isValid()) {

                } else {
                    SpeedTestRunner.upnpManager = new UPnPInternetStats(context, new UPnPInternetStats.Listener() {
                        @Override
                        public void onResult(int resultCode, Object result) {
                            // Result code 300 is the only one logged as an error; other codes are
                            // ignored.
                            if (resultCode == 300) {
                                SdkLogger.logMessage("BaseProbe::initUPnP:Error: " + result);
                                SdkLogger.appendLog("BaseProbe:initUPnP:ERROR", "" + result);
                            }
                        }
                    });
                    SpeedTestRunner.upnpManager.start();


                    try {
                        // The receiver calls initUPnP again whenever Wi-Fi connects, so a manager
                        // that ended invalid is rebuilt then. An IllegalArgumentException from
                        // registration is only logged, and the new manager keeps running.
                        context.registerReceiver(connectivityReceiver,
                                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

                    } catch (IllegalArgumentException e) {
                        SdkLogger.logThrowable(e);
                    }
                }
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }
    }


    //
    // Send message
    //
    static void sendMessage(final Context context, final RemoteMessage remoteMessage) {
        try {
            // getFrom can return null, and the contentEquals check below would throw on a null
            // argument, so null senders are rejected first.
            if (remoteMessage.getFrom() == null) {
                SdkLogger.logMessage("# BaseProbe::sendMessage::getFrom() == null");
                return;
            }

            // Only messages from the SDK's sender are handled
            if (!gcmSenderId.contentEquals(remoteMessage.getFrom())) {
                return;
            }

            // A new service object is built around the given context, and the message is handed to
            // its onMessageReceived directly.
            ProbeFirebaseMessagingService messagingService = new ProbeFirebaseMessagingService(context);
            messagingService.onMessageReceived(remoteMessage);

        } catch (Exception e) {
            SdkLogger.logCrashlytics(e, context);
            SdkLogger.logMessage("### BASE:sendMessage() MAIN CRASH ### -> " + e.getMessage());
        }
    }


    static String getSenderId() {
        return gcmSenderId;
    }

    //
    // Vars
    //
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Called on every connectivity change. Only a Wi-Fi connection re-enters initUPnP, whose
        // own checks keep it from replacing a manager that is still starting or valid.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CommonUtils.isWifiConnected(context)) {
                SdkLogger.logMessage("!!! connectivityBroadcastReceiver::onReceive: Wifi connected");
                BaseProbe.initUPnP(context);
            } else {
                SdkLogger.logMessage("!!! connectivityBroadcastReceiver::onReceive: No Wifi connection");
            }
        }
    };


    // Public methods


    static void reportConnectionIssue(Context context, int issueCode, String phoneNumber) {
        // No AppProfile check or try block: the issue code and phone number go straight to
        // ConnectionIssueReporter, and exceptions reach the caller.
        new ConnectionIssueReporter(context).collectAndSend(issueCode, phoneNumber);
    }


    static void downloadSettings(Context context, IWifiCareDownloadUserSettings callback) {
        // Check the permission
        if (!AppProfile.getProfile(context).isWifiCareAllowed()) {
            SdkLogger.logMessage("BaseProbe::downloadSettingsFromTheServer: WifiCareWorker - permission denied");
            Log.d("BRADANIA_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
            return;
        }
        // When WifiCare is not allowed, the method returns before this line, so the callback is
        // never called and the caller gets no result.
        WifiCareWorker.downloadSettings(context, callback);
    }


    static void uploadSettings(Context context, Settings userSettings, IWifiCareUploadUserSettings callback) {
        // Check the permission
        if (!AppProfile.getProfile(context).isWifiCareAllowed()) {
            SdkLogger.logMessage("BaseProbe::uploadSettingsToTheServer: WifiCareWorker - permission denied");
            Log.d("BRADANIA_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
            return;
        }
        // As in downloadSettings, a denied check returns early and the callback is never called.
        WifiCareWorker.uploadSettings(context, userSettings, callback);
    }
}
