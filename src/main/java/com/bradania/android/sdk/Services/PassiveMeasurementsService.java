/*
 * Runs a bound Android service that keeps a passive measurement worker alive until one of two
 * static deadlines passes, then shuts itself down. onCreate() checks the profile, wifi, settings
 * and permission gates, then sets the deadlines. It then registers two receivers and starts a
 * once-a-minute monitor thread, the shared PassiveThread worker and a location subscription. Each
 * location, live or read from storage, goes to the worker and opens a timed window in which a
 * backup thread saves every 15 seconds. If the window ends with no location, the worker gets
 * stopCmd(1). Clients register reply Messengers through IncomingHandler and receive the monitor's
 * counter each minute, and finishService() is the teardown path for deadlines, failed gates, low
 * memory and task removal.
 */
package com.bradania.android.sdk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bradania.android.sdk.Helpers.ConfigJobHelper;
import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.Tests.AppProfile;
import com.bradania.android.sdk.Workers.modules.PassiveThread;
import com.bradania.android.sdk.c.config.Config;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Foreground-free service that runs passive measurements until a deadline passes. Clients bind
 * through a Messenger, and all threads it starts are stopped in finishService().
 */
public class PassiveMeasurementsService extends Service {
    public static int minLocationAccuracy = 200; //in meters
    /**
     * Public statics printed by the monitor each minute. maxLocationTimeSec also sets the length
     * of each timeout window, so 30 gives a 30000 ms sleep.
     */
    public static int maxLocationTimeSec = 30; //in sec
    public static boolean useMls = true;
    /**
     * Fallbacks used only when the config leaves a deadline null. 9 * 60 = 540 s becomes 540000 ms
     * added to the current time.
     */
    private static int defaultLivingTimeSec = 9 * 60; //in sec
    private static int defaultChargingLivingTimeSec = 9 * 60; //in sec
    /**
     * Absolute times in epoch milliseconds. They are static and set only while null, so a second
     * onCreate() in the same process keeps the first deadlines. The process kill in onDestroy() is
     * what clears them.
     */
    private static Long livingDeadline = null;
    private static Long chargingDeadline = null;
    /**
     * Written by the wifi receiver and cleared in finishService(). Volatile because other threads
     * read it.
     */
    public static volatile String bssid;
    /**
     * Set true and false by the active-tests receiver's two actions. Volatile, so other threads
     * see the latest value.
     */
    public static volatile boolean activeTestRunning;

    /**
     * Static, so registered reply Messengers are shared by every instance in the process. The
     * handler adds and removes, the monitor thread sends and drops, so it is a synchronized list and
     * its iterations hold its lock.
     */
    static List<Messenger> clients = Collections.synchronizedList(new ArrayList<Messenger>()); //This a list of clients
    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread that
     * constructs the service, so client messages are handled there, not on the worker threads.
     */
    Messenger messenger = new Messenger(new IncomingHandler()); //The client send me his request using this Messenger

    /**
     * References are replaced when a thread restarts and nulled by stopThreads().
     * checkStoredLocation() reads timeoutThread to tell whether a window is open.
     */
    Thread monitorThread = null;
    Thread timeoutThread = null;
    Thread backupThread = null;

    /**
     * The process-wide instance from getInstance(). It must be set before the location listener
     * fires, because the listener uses it without a null check.
     */
    PassiveThread workerThread = null;

    PassiveLocationHelper locationHelper = null;
    PassiveLocationHelper.LocationSubscriber locationListener = null;
    /**
     * False while startLocationUpdates() reports failure. The monitor loop retries as long as it
     * stays false.
     */
    boolean locationStarted = false;

    BroadcastReceiver wifiReceiver = null;
    BroadcastReceiver activeTestsReceiver = null;

    /**
     * Incremented only by the monitor thread, once per loop, and sent to clients as arg1 of what
     * 3.
     */
    int counter = 0;


    /**
     * Only writes analytics events and log lines about which location sources are usable, and
     * changes no state. The MLS and stored-location fallbacks are probed only when the permission
     * or the provider is missing. Example: permission granted, provider off and a stored location
     * present give PMServ_location_not_enabled and PMServ_db_location, but not
     * PMServ_none_location.
     */
    private void checkLocationPermissions() {
        boolean isLocationPermAllowed, isProviderEnabled, mlsLocationAccuracyValid, storedLocationAccuracyValid ;

        isLocationPermAllowed = PassiveLocationHelper.hasLocationPermission(getApplicationContext());
        isProviderEnabled = PassiveLocationHelper.isLocationProviderEnabled (getApplicationContext());

        mlsLocationAccuracyValid = false;
        storedLocationAccuracyValid = false;

        if (!isLocationPermAllowed || !isProviderEnabled){
            PassiveLocationHelper passiveLocationHelper = new PassiveLocationHelper(getApplicationContext());
            mlsLocationAccuracyValid = passiveLocationHelper.isLocationValid (passiveLocationHelper.getMlsLocation());
            storedLocationAccuracyValid =  PassiveLocationHelper.getStoredLocation(getApplicationContext()) != null;
        }

        //********* logging  ************
        if (!isLocationPermAllowed) {
            String s = "PMServ_disallowed_location_perm";
            CommonUtils.logAnalyticsEvent(getApplicationContext(), s);
            SdkLogger.logMessage("@ PassiveMeasurementsService: " + s);
        }
        if (!isProviderEnabled) {
            String s = "PMServ_location_not_enabled";
            CommonUtils.logAnalyticsEvent(getApplicationContext(), s);
            SdkLogger.logMessage("@ PassiveMeasurementsService: " + s);
        }
        if (mlsLocationAccuracyValid) {
            String s = "PMServ_mls_location";
            CommonUtils.logAnalyticsEvent(getApplicationContext(), s);
            SdkLogger.logMessage("@ PassiveMeasurementsService: " + s);
        }
        if (storedLocationAccuracyValid) {
            String s = "PMServ_db_location";
            CommonUtils.logAnalyticsEvent(getApplicationContext(), s);
            SdkLogger.logMessage("@ PassiveMeasurementsService: " + s);
        }
        if ((!isLocationPermAllowed || !isProviderEnabled) && !mlsLocationAccuracyValid && !storedLocationAccuracyValid) {
            String s = "PMServ_none_location";
            CommonUtils.logAnalyticsEvent(getApplicationContext(), s);
            SdkLogger.logMessage("@ PassiveMeasurementsService: " + s);
        }
    }

    /**
     * Skips the read while a timeout window is open, that is while timeoutThread exists and has
     * not terminated. A thread created but never started is in state NEW, so it also counts as
     * open. The stored location is read on a new thread, off the caller's thread; the wifi
     * receiver and onCreate() run on the main thread.
     */
    private void checkStoredLocation(){
        if (timeoutThread == null || timeoutThread.getState() == Thread.State.TERMINATED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //now we are trying to get the wifi location from the database
                    Location wifiLocation = PassiveLocationHelper.getStoredLocation(getApplicationContext());
                    // A stored location goes through the same listener as a live fix, which hands
                    // it to the worker and opens a new timeout window.
                    Boolean isLocationValid = wifiLocation != null;
                    if (isLocationValid && locationListener != null) {
                        SdkLogger.logMessage("PassiveMeasurementsService::checkStoredLocation() -> USE WIFI LOCATION FROM DB");
                        String s = "PMServ_db_location_3";
                        CommonUtils.logAnalyticsEvent(getApplicationContext(), s);
                        SdkLogger.logMessage("@ PassiveMeasurementsService: " + s);
                        locationListener.onLocationAvailable(wifiLocation);
                    }
                }
            }).start();
        } else {
            SdkLogger.logMessage("PassiveMeasurementsService::checkStoredLocation() -> something happens. No need Wifi location");
        }
    }


    private void startLocationListener(){
        locationHelper = new PassiveLocationHelper(getApplicationContext());
        // Every callback, even one with a null location, sets the location on the worker, sends
        // stopCmd(2), asks it to start and opens a fresh timeout window. Callbacks can come from
        // the location helper, the stored-location thread or the timeout thread.
        locationListener = new PassiveLocationHelper.LocationSubscriber() {
            @Override
            public void onLocationAvailable(Location location) {
                if (location != null) {
                    SdkLogger.logMessage("! locationChanged:: NEW LOCATION -> " + location.toString());
                } else {
                    SdkLogger.logMessage("@ locationChanged:: NEW LOCATION -> NULL");
                }

                CommonUtils.logAnalyticsEvent(getApplicationContext(), "PW_new_location");
                workerThread.setLocation(location);
                workerThread.stopCmd(2); // use location
                workerThread.requestStart();

                startTimeoutThread();
            }
        };

        locationHelper.setSubscriber(locationListener);
        // Records whether updates started. A false result leaves the monitor to retry once a
        // minute.
        locationStarted = locationHelper.startLocationUpdates();
    }

    /**
     * Interrupting the old window first means only the newest window reaches its stored-location
     * fallback. The interrupted one leaves quietly through the InterruptedException catch.
     */
    private void startTimeoutThread() {
        SdkLogger.logMessage("MainHandlerThread::TimeoutThread - START");

        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }

        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The backup saver runs for the length of the window and is interrupted in
                    // finally. With a 30 s window and 15 s spacing it saves about once or twice
                    // per window.
                    startBackupThread();

                    SdkLogger.logMessage("! MainHandlerThread::timeoutThread: " + maxLocationTimeSec + " sec. - WORKING...");
                    Thread.sleep(maxLocationTimeSec * 1000);
                    SdkLogger.logMessage("! MainHandlerThread::timeoutThread: " + maxLocationTimeSec + " sec. - DONE!");

                    //now we are trying to get the wifi location from the database
                    Location wifiLocation = PassiveLocationHelper.getStoredLocation(getApplicationContext());
                    // A stored location at the end of the window restarts the cycle through the
                    // listener. Otherwise the worker gets stopCmd(1), the same command
                    // finishMainHandlerThread() sends.
                    Boolean isLocationValid = wifiLocation != null;
                    if (isLocationValid && locationListener != null) {
                        String s = "PMServ_db_location_2";
                        CommonUtils.logAnalyticsEvent(getApplicationContext(), s);
                        SdkLogger.logMessage("@ PassiveMeasurementsService: " + s);
                        locationListener.onLocationAvailable(wifiLocation);
                    } else {
                        workerThread.stopCmd(1); // ignore location
                    }
                } catch (InterruptedException e) {
                    // Ignore
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, getApplicationContext());
                } finally {
                    // Runs on every exit path, interruption included, so the saver in the field
                    // stops together with the window.
                    if (backupThread != null)
                        backupThread.interrupt();
                    SdkLogger.logMessage("MainHandlerThread::TimeoutThread - EXIT");
                }
            }
        });
        try {
            timeoutThread.start();
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, getApplicationContext());
            // If start() fails, the field is cleared so checkStoredLocation() treats the window
            // as absent.
            if (timeoutThread != null) {
                timeoutThread.interrupt();
                timeoutThread = null;
            }
        }
    }

    /**
     * start() on the shared instance throws if that thread was started before, for example by an
     * earlier service instance in the same process. The catch then skips the readiness wait and
     * keeps using the running thread.
     */
    private void startWorkerThread() {
        SdkLogger.logMessage("MainHandlerThread::startWorkerThread()");

        workerThread = PassiveThread.getInstance();
        workerThread.setContext(getApplicationContext());
        try {
            SdkLogger.logMessage("!= MainHandlerThread:: STATE -> " + workerThread.getState());
            workerThread.start();
            // Polls every 10 ms on the calling thread, which is the main thread when called from
            // onCreate(), until the worker reports ready.
            while (!workerThread.isReady()) {
                SdkLogger.logMessage("!= MainHandlerThread:: STARTING...");
                Thread.sleep(10);
            }
            SdkLogger.logMessage("!= MainHandlerThread:: INITIALIZED!");
        } catch (Exception e) {
            //java.lang.IllegalThreadStateException == was started before
            SdkLogger.logMessage("!= MainHandlerThread:: ALREADY RUNNING...?");
            SdkLogger.logThrowable(e);
        }

        CommonUtils.logAnalyticsEvent(getApplicationContext(), "PW_start_MainHandlerThread");
    }

    /**
     * Interrupts any earlier saver before starting a new one. The field therefore always points at
     * the newest saver, and the old one stops at its next sleep or loop check.
     */
    private void startBackupThread() {
        if (backupThread != null) {
            backupThread.interrupt();
        }

        backupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt during the sleep throws InterruptedException, which the generic
                    // catch takes, ending the loop. An interrupt between sleeps is seen by
                    // Thread.interrupted().
                    while (!Thread.interrupted()) {
                        SdkLogger.logMessage("PassiveMeasurementsService::BackupThread: START!");
                        Thread.sleep(15000); // 15 sec between two saves

                        if (workerThread != null) {
                            workerThread.saveNow();
                            SdkLogger.logMessage("PassiveMeasurementsService::BackupThread: SAVE!");
                        }
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                }
            }
        });

        backupThread.start();
    }

    /**
     * Each loop checks the deadline, sleeps 60 s, checks again, tries the stored location and the
     * location updates, then pushes the counter to clients. This is the only place where the
     * deadlines end the service.
     */
    private void startMonitorThread(){

        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (!Thread.interrupted()) {
                    counter++;

                    SdkLogger.logMessage("PassiveMeasurementsService:: size: " + clients.size() + " counter: " + counter);

                    Boolean isCharging = CommonUtils.isCharging(getApplicationContext());

                    // Uses the charging deadline only when isCharging returns true; false or null
                    // selects the living deadline. Example: charging, with chargingDeadline set
                    // 540000 ms after start, so the service ends at the first check past 9
                    // minutes, at most about a minute late.
                    boolean deadlinePassed = isCharging != null && isCharging
                            ? (System.currentTimeMillis() > chargingDeadline)
                            : (System.currentTimeMillis() > livingDeadline);

                    if (deadlinePassed) {
                        SdkLogger.logMessage("!!! PassiveService timeout. KILL SERVICE!");
                        finishService();
                        return;
                    }

                    try {
                        // An interrupt from stopThreads() arrives here as InterruptedException and
                        // ends the thread through return.
                        Thread.sleep(60000); // once per Minute (SEC * 60)

                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                        return;
                    }

                    SdkLogger.logMessage("==== Config props =====");
                    SdkLogger.logMessage("MAX_LOCATION_TIME_SEC -> " + maxLocationTimeSec);
                    SdkLogger.logMessage("MIN_LOCATION_ACCURACY_M -> " + minLocationAccuracy);
                    SdkLogger.logMessage("USE_MLS -> " + useMls);
                    SdkLogger.logMessage("=======================");

                    try {
                        // Reuses isCharging sampled before the sleep, so a change in charging
                        // during that minute is seen only in the next loop.
                        boolean deadlinePassedAfterSleep = isCharging != null && isCharging
                                ? (System.currentTimeMillis() > chargingDeadline)
                                : (System.currentTimeMillis() > livingDeadline);

                        if (deadlinePassedAfterSleep) {
                            SdkLogger.logMessage("!!! PassiveService timeout. KILL SERVICE!");
                            finishService();
                            return;
                        }

                        // Does nothing while a timeout window is open.
                        checkStoredLocation();

                        // Retries location updates each minute until startLocationUpdates()
                        // reports success.
                        if (!locationStarted) {
                            locationStarted = locationHelper.startLocationUpdates();
                        }

                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                        SdkLogger.logCrashlytics(e, getApplicationContext());
                    }


                    // Walking from the end keeps remove(i) from shifting entries not yet visited.
                    // Example: with clients at indices 0 to 2 and index 2 dead, index 2 is removed
                    // and indices 1 and 0 are still sent.
                    synchronized (clients) {
                        for (int i = clients.size() - 1; i >= 0; i--) {
                            try {
                                // 3: counter value
                                clients.get(i).send(Message.obtain(null, 3, counter, 0));
                            } catch (RemoteException e) {
                                // A RemoteException from send() drops that messenger. Other
                                // exceptions are only logged and keep it.
                                clients.remove(i);
                            } catch (Exception e) {
                                SdkLogger.logThrowable(e);
                            }
                        }
                    }
                }
            }

        });

        monitorThread.start();
    }

    /**
     * Acts only when the worker was obtained, so the gate failures in onCreate() skip it.
     */
    private void finishMainHandlerThread() {
        if (workerThread != null) {
            // The stop ends the polling thread and the phone listener and saves the modules; the
            // looper then quits once that message has run.
            workerThread.stopCmd(1);
            workerThread.quitSafely();
            SdkLogger.logMessage("===! PassiveMeasurementsService::finishMainHandlerThread()");
        }
    }

    /**
     * Called by the onCreate() gate failures before anything is registered, by the monitor thread
     * on a deadline, and by onLowMemory() and onTaskRemoved(). The null checks reduce the early
     * calls to stopSelf(), which sits in its own try so it still runs if cleanup throws.
     */
    private void finishService(){
        try {
            SdkLogger.logMessage("@@@ PassiveMeasurementsService::finishService()");

            bssid = null;

            finishMainHandlerThread();
            stopThreads();

            // Each unregister has its own try. A receiver already unregistered by an earlier call
            // throws IllegalArgumentException, which does not block the other receiver or the list
            // clear.
            try {
                if (wifiReceiver != null) {
                    unregisterReceiver(wifiReceiver);
                }
            } catch (Exception e) {
                SdkLogger.logThrowable(e);
            }
            try {
                if (activeTestsReceiver != null) {
                    unregisterReceiver(activeTestsReceiver);
                }
            } catch (Exception e) {
                SdkLogger.logThrowable(e);
            }

            clients.clear(); //clear list to wipe messenger from heap
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, this.getApplicationContext());
        }

        try {
            //stop the service
            stopSelf();
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, this.getApplicationContext());
        }
    }

    //**************** additional methods  ***************************//

    private void stopThreads(){
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }

        // Each thread reference is nulled after interrupt so checkStoredLocation() sees no active
        // timeout window.
        if (monitorThread != null) {
            // When finishService() runs on the monitor thread, this interrupts the caller itself,
            // which then returns from its loop.
            monitorThread.interrupt();
            monitorThread = null;
        }
        if (backupThread != null) {
            backupThread.interrupt();
            backupThread = null;
        }
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
    }

    //*************************** S Y S T E M ****************************//

    @Override
    public IBinder onBind(Intent intent) {
        SdkLogger.logMessage("PassiveMeasurementsService::onBind(): " + intent);
        //IF we return null and setup this service as started it will not receive reference for bindService()
        return messenger.getBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate() {
        SdkLogger.logMessage("PassiveMeasurementsService::onCreate()");
        super.onCreate();

        // Sets the default handler for every thread in the process that has none of its own,
        // including the threads started below.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        //check passive running status
        //**************** config  ***************************//
        try {
            // The gates run in order. Any failure calls finishService() and returns before any
            // deadline, receiver or thread is set up.
            if(!AppProfile.getProfile(getApplicationContext()).isPassiveWorkerEnabled()){
                //stop service and do nothing
                String s = "PW_do_work_disabled_feature";
                CommonUtils.logAnalyticsEvent(getApplicationContext(), s);
                SdkLogger.logMessage("PassiveMeasurementsService::onCreate: " + "PassiveWorker - permission denied");
                finishService();
                return;
            }

            //check wifi if should
            if (AppProfile.getProfile(getApplicationContext()).isTestsWithWifiConnectionOnly() && !CommonUtils.isWifiConnected(getApplicationContext())) {
                SdkLogger.logMessage("PassiveMeasurementsService::onCreate: - TestsWithWifiConnectionOnly");

                finishService();
                return;
            }

            //check settings
            boolean allowBackgroundTest = ProbePreferences.getInstance(getApplicationContext()).getSettingsBackgroundNetworkTesting();
            if (!allowBackgroundTest) {
                SdkLogger.logMessage("PassiveMeasurementsService::onCreate: getSettingsBackgroundNetworkTesting == false");
                finishService();
                return;
            }

            boolean isLocationPermAllowed = PassiveLocationHelper.hasLocationPermission(getApplicationContext());
            if (!isLocationPermAllowed) {
                SdkLogger.logMessage("@ PassiveMeasurementsService::onCreate() LocationPermission not allowed");
                finishService();
                return;
            }

            // A config with passive settings supplies both session lengths in seconds, multiplied
            // by 1000; for example, 300 gives a deadline 300000 ms from now. If an exception
            // occurs here, any deadline still null falls to the defaults below.
            Config passiveTestConfig = ConfigJobHelper.getConfig(this.getApplicationContext(), null);
            if (passiveTestConfig != null && passiveTestConfig.getSettings() != null && passiveTestConfig.getSettings().getPassiveMeasurement() != null) {
                // living timer

                if (livingDeadline == null) {
                    livingDeadline = System.currentTimeMillis() + (passiveTestConfig.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(getApplicationContext()) * 1000);
                }

                // charging timer
                if (chargingDeadline == null) {
                    chargingDeadline = System.currentTimeMillis() + (passiveTestConfig.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(getApplicationContext()) * 1000);
                }
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }

        // living timer
        if (livingDeadline == null) {
            livingDeadline = System.currentTimeMillis() + (defaultLivingTimeSec * 1000);
        }
        // charging timer
        if (chargingDeadline == null) {
            chargingDeadline = System.currentTimeMillis() + (defaultChargingLivingTimeSec * 1000);
        }

        // Logs the remaining milliseconds. These are below the full session length when a deadline
        // survives from an earlier instance.
        SdkLogger.logMessage("PassiveMeasurementsService::onCreate() SERVICE_LIVING_TIME -> " + (livingDeadline - System.currentTimeMillis()));
        SdkLogger.logMessage("PassiveMeasurementsService::onCreate() SERVICE_LIVING_TIME_IN_CHARGING -> " + (chargingDeadline - System.currentTimeMillis()));

        // Receivers go first; their early callbacks are safe because checkStoredLocation()
        // ignores a null listener. The worker must start before the listener, which dereferences
        // it.
        registerWifiReceiver();
        registerActiveTestsReceiver();
        checkLocationPermissions();
        startMonitorThread();
        startWorkerThread();
        startLocationListener();
        checkStoredLocation();
    }

    @Override
    public void onDestroy() {
        // killProcess ends the whole app process, including other components running in it, and
        // with it the static deadlines and the client list.
        super.onDestroy();
        try {
            SdkLogger.logMessage("@@@ PassiveMeasurementsService::onDestroy(): KILL PROCESS");
            //kill process just in case!
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, this.getApplicationContext());
        }
    }

    /**
     * Ends the session the same way a deadline does.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SdkLogger.logMessage("@@@ PassiveMeasurementsService::onLowMemory()");
        finishService();
    }

    /**
     * Fires when the user removes the app's task and ends the session through finishService().
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        SdkLogger.logMessage("@@@ PassiveMeasurementsService::onTaskRemoved(): " + rootIntent);
        finishService();
    }
    //****************************** HANDLERS  *******************************//

    class IncomingHandler extends Handler {
        /**
         * Message codes: 1 registers a client and passes its uniqueID to the worker, 2
         * unregisters, and 4 answers a query. Code 3 is only sent outward by the monitor.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register client
                    try {
                        // A non-Bundle or null obj throws and is caught. A missing key gives a
                        // null id, which is passed to the worker.
                        String uniqueId = ((Bundle) msg.obj).getString("uniqueID");
                        SdkLogger.logMessage("IncomingHandler::MSG_REGISTER_CLIENT -> " + uniqueId);
                        if (workerThread != null) {
                            workerThread.setUniqueId(uniqueId);
                        }
                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                        SdkLogger.logCrashlytics(e, getApplicationContext());
                    }

                    try {
                        if (msg.replyTo != null) {
                            // There is no duplicate check. Registering the same messenger twice
                            // lists it twice, and it then gets two counter messages per minute
                            // until one copy is removed.
                            clients.add(msg.replyTo);
                        }
                        synchronized (clients) {
                            for(Messenger client : clients) {
                                SdkLogger.logMessage(client.toString());
                            }
                        }
                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                    }
                    break;
                // Removes one matching entry by equals(). A null replyTo removes nothing, because
                // nulls are never added.
                case 2: // unregister client
                    //INCOMING/OUTGOING
                    clients.remove(msg.replyTo);
                    break;
                case 4: // get counter
                    //INCOMING/OUTGOING
                    try {
                        // Replies with fixed arguments 1 and 1, not the counter. A null replyTo
                        // throws, and that is only logged.
                        msg.replyTo.send(Message.obtain(null, 4, 1, 1));
                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    //**************** receivers  ***************************//

    private void registerActiveTestsReceiver() {
        // Only the two SDK actions change activeTestRunning. Other actions are logged and ignored.
        activeTestsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SdkLogger.logMessage("! listenActiveTestsChanges()");

                if (intent != null && intent.getAction() != null) {
                    SdkLogger.logMessage("! listenActiveTestsChanges(): action -> " + intent.getAction());
                    if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {
                        activeTestRunning = true;
                    } else if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {
                        activeTestRunning = false;
                    }
                }
            }

        };

        // Register to receive messages.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
        filter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");

        // Other apps' SDKs send these actions, so from Android 13 on the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(activeTestsReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(activeTestsReceiver, filter);
        }
    }


    private void registerWifiReceiver() {
        // Each network state change refreshes bssid and retries the stored location. An intent
        // without EXTRA_WIFI_INFO gives null; the resulting NullPointerException is caught and
        // bssid keeps its old value.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    SdkLogger.logMessage("! getBSSID -> " + wifiInfo.getBSSID());

                    bssid = wifiInfo.getBSSID();
                    checkStoredLocation();
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);

        try {
            // Asks the platform to reconnect wifi. A failure, such as a null manager, is only
            // logged.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.reconnect();
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
    }

}
