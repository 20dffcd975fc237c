/*
 * Runs passive radio sampling on one shared HandlerThread whose looper opens the database, builds
 * the worker modules and the two static PhoneState snapshots, then runs the start, stop and save
 * messages posted by requestStart, stopCmd and saveCmd. Starting registers a telephony listener
 * that writes radio events into currentState and spawns a polling thread. That thread refreshes
 * the state about once a second, saves when the cell or a WIFI connection changes, and hands the
 * location to every module. A save merges each module's JSON with device and state metadata into
 * one database record, and the locked flag pauses polling while it runs.
 */
package com.bradania.android.sdk.Workers.modules;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Helpers.GdprHelper;
import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.Helpers.ThroughputCollectorHelper;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.bradania.android.sdk.cellinfo.MetricList;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending HandlerThread gives one looper on which start, stop and save commands run strictly in
 * the order they were posted, while the polling loop runs on a separate plain Thread.
 */
public class PassiveThread extends HandlerThread {

    private Context context;

    /**
     * Also added as the first entry of workers, so its location is the reference location used by
     * _save.
     */
    private MobilityHandoverModule cellWorker = null;
    /**
     * Values matched against msg.what in the handler created by onLooperPrepared.
     */
    private final int MESSAGE_START = 0;
    private final int MESSAGE_STOP = 1;
    private final int MESSAGE_SAVE = 2;
    private final int MESSAGE_EXIT = 3;

    private Handler handler = null;
    private Location location = null;
    private String uniqueId = null;

    /**
     * Static so the listener callbacks and the polling thread can reach them; currentState is
     * written by the listener and by refresh, while previousState holds the last copied snapshot
     * that _save writes into the record.
     */
    public static PhoneState currentState;
    public static PhoneState previousState;

    private TelephonyManager telephonyManager;

    private List<WorkerModule> workers;
    private Thread workerThread = null;
    private PhoneStateListener phoneListener = null;

    /**
     * Volatile because _save sets it on either the looper or the polling thread, and the polling
     * loop reads it on every pass.
     */
    private volatile boolean locked = false;

    private static PassiveThread _thread = null;
    private AppDatabase database;

    /**
     * Creates the instance lazily; a terminated thread cannot be started again, so its modules are
     * released and a fresh instance replaces it. A thread that was never started or is still
     * running is returned as is, and the caller must call setContext and then start() on a new
     * one.
     */
    public static PassiveThread getInstance() {
        if (_thread == null) {
            _thread = new PassiveThread();
        } else if (_thread.getState() == State.TERMINATED) {
            if (_thread.workers != null && !_thread.workers.isEmpty()) {
                for (WorkerModule wm : _thread.workers) {
                    wm.release();
                }
                _thread.workers.clear();
            }
            _thread = new PassiveThread();
        }

        return _thread;
    }

    private PassiveThread() {
        super("MainHandlerThread");
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Runs on the new thread before any message is handled; context must be set before start(),
     * because the database, the modules and the telephony manager are all built from it here.
     */
    @Override
    protected void onLooperPrepared() {
        initDatabase();
        createWorkers();
        initState();
        // Assigned last, so isReady turns true only once the database, modules and state exist.
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_START:
                        _start();
                        break;

                    case MESSAGE_STOP:
                        _stop(msg.arg1);
                        break;

                    case MESSAGE_SAVE:
                        Bundle bundle = msg.getData();
                        _save(bundle);
                        break;

                    case MESSAGE_EXIT:
                        _exit();
                        break;
                }
            }
        };
    }

    /**
     * Replaces the static snapshots on every new instance, so a restarted thread does not compare
     * against values from the previous run.
     */
    private void initState() {
        previousState = new PhoneState();
        currentState = new PhoneState();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void initDatabase() {
        this.database = AppDatabase.buildDatabase(context);
    }

    /**
     * Order matters: cellWorker must stay at index 0, because _save takes workers.get(0) as the
     * reference location.
     */
    private void createWorkers() {
        cellWorker = new MobilityHandoverModule(context);
        workers = new ArrayList<>();
        workers.add(cellWorker);
        workers.add(new DominatingNetworksModule(context));
        workers.add(new CoverageModule(context));
        workers.add(new NeighborVisibilityModule(context));
        workers.add(new SignalStrengthModule(context));
        workers.add(new PoorDominanceModule(context));
        workers.add(new VoiceTrafficAndQualityModule(context));
        workers.add(new PhoneStateModule(context));
        workers.add(new PacketTrafficAndQualityModule(context));
        workers.add(new ThroughputModule(context));
    }

    /**
     * Commands dereference handler, so callers must wait until this is true before sending any.
     */
    public boolean isReady() {
        return (handler != null);
    }

    /**
     * Requires isReady(); handler stays null until the looper has been prepared.
     */
    public void requestStart() {
        SdkLogger.logMessage("MainHandlerThread::startCmd()");
        handler.sendEmptyMessage(MESSAGE_START);
    }

    /**
     * A save with no bundle applies no module filter, so every module that holds data is written.
     */
    public void saveNow() {
        saveCmd(null);
    }

    private void _start() {
        SdkLogger.logMessage("MainHandlerThread::_start()");
        ThroughputCollectorHelper.getInstance().start(context, location);
        startWorker();
    }

    /**
     * Registering the listener is a no-op when one is already active; a new polling thread is
     * spawned only when none exists or the last one has terminated.
     */
    private void startWorker() {
        registerPhoneListener();

        if (workerThread != null && workerThread.getState() != Thread.State.TERMINATED) {
            SdkLogger.logMessage("MainHandlerThread::startWorkerThread(): Worker thread already in ACTIVE mode");
        } else {
            workerThread = new Thread(new Runnable() {
                // мы в отдельном потоке!
                @Override
                public void run() {
                    try {
                        int prev_cellid;
                        String prev_active_connection;
                        // Each pass refreshes currentState, compares it with the values captured
                        // from previousState, saves on a change, then copies the snapshot forward.
                        while (true) {
                            if (Thread.interrupted()) {
                                return;
                            }

                            // While a save holds locked, the state is not refreshed or compared,
                            // so modules are not read and reset mid-update.
                            if (!locked) {
                                // Captured before refresh because the change checks need the old
                                // values and previousState is not overwritten until after them.
                                prev_active_connection = previousState.activeConnType;
                                prev_cellid = previousState.cellId;

                                currentState.refresh(context);

                                // Example: the previous cellId is 100 and the refresh reads 101,
                                // so cellWorker starts sampling and a save follows, limited to the
                                // metrics for the previous connection type, because previousState
                                // still describes the cell that was left.
                                if (currentState.cellId != prev_cellid) {
                                    cellWorker.startSampling(location, currentState);
                                    Thread.sleep(50);
                                    Bundle bundle = new Bundle();
                                    // The cast requires MetricList to return an ArrayList; any
                                    // exception here reaches the outer catch, which logs it and
                                    // ends the polling thread.
                                    bundle.putStringArrayList("MODULES", (ArrayList<String>) MetricList.getMetricsFor(previousState.activeConnType));
                                    SdkLogger.logMessage("=== CELL ID CHANGED ===");
                                    SdkLogger.logMessage("PREV STATE -> " + previousState.toString());
                                    SdkLogger.logMessage("NEW STATE -> " + currentState.toString());
                                    // Called on this thread, not through the handler, so it can
                                    // meet a save running on the looper; _save is synchronized
                                    // for that reason.
                                    _save(bundle);
                                }

                                // Saves only when both types are non-null, they differ, and one of
                                // them is "WIFI". For example "WIFI" to "LTE" saves with the
                                // default metrics, while "LTE" to "NR" does not take this branch.
                                if (
                                        currentState.activeConnType != null && prev_active_connection != null &&
                                                (currentState.activeConnType.contentEquals("WIFI") || prev_active_connection.contentEquals("WIFI")) &&
                                                !currentState.activeConnType.contentEquals(prev_active_connection)
                                ) {
                                    Bundle bundle = new Bundle();
                                    bundle.putStringArrayList("MODULES", (ArrayList<String>) MetricList.getDefaultMetrics());
                                    SdkLogger.logMessage("=== ACTIVE CONNECTION CHANGED ===");
                                    SdkLogger.logMessage("PREV STATE -> " + previousState.toString());
                                    SdkLogger.logMessage("NEW STATE -> " + currentState.toString());
                                    _save(bundle);
                                }

                                // Done after both checks so the next pass compares against this
                                // pass's state, and any save above still sees the old snapshot.
                                previousState.copyFrom(currentState);

                                SdkLogger.logMessage("---> NEW STATE UPDATED! <---");
                                SdkLogger.logMessage(previousState.toString());

                                // Every module receives the current location once per unlocked
                                // pass, about once a second.
                                for (WorkerModule wm : workers) {
                                    wm.onLocation(location);
                                }
                            } else {
                                // While locked, the loop polls every 50 ms instead of every second
                                // and skips the pass.
                                SdkLogger.logMessage("MainHandlerThread::Worker locked...");
                                Thread.sleep(50);
                                continue;
                            }
                            // An interrupt during either sleep throws InterruptedException, which
                            // the empty catch turns into a quiet exit; _stop relies on this to end
                            // the thread.
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException ignored) {

                    } catch (Exception e) {
                        SdkLogger.logThrowable(e);
                        SdkLogger.logCrashlytics(e, context);
                    }
                }
            });
            workerThread.start();
        }
    }

    /**
     * Registers at most once; only _stop clears phoneListener so that a later start registers
     * again.
     */
    private void registerPhoneListener() {
        if (phoneListener != null) {
            SdkLogger.logMessage("MainHandlerThread::registerListenersForPState: listener already in ACTIVE mode");
        } else {
            // With no manager, this call only fetches one and registers nothing, so the listener
            // is attached on a later startWorker call.
            if (telephonyManager == null) {
                SdkLogger.logMessage("@ MainHandlerThread::registerListenersForPState: tm == NULL");
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            } else {
                // Each callback writes its value straight into the static currentState and logs
                // any exception, so a bad reading does not break delivery of later events.
                phoneListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        super.onCallStateChanged(state, incomingNumber);
                        try {
                            PassiveThread.currentState.callState = state;
                        } catch (Exception e) {
                            SdkLogger.logThrowable(e);
                        }
                    }

                    @Override
                    public void onDataConnectionStateChanged(int state) {
                        super.onDataConnectionStateChanged(state);
                        try {
                            PassiveThread.currentState.dataConnection = state;
                        } catch (Exception e) {
                            SdkLogger.logThrowable(e);
                        }
                    }

                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        super.onServiceStateChanged(serviceState);
                        try {
                            PassiveThread.currentState.serviceState = serviceState.getState();
                        } catch (Exception e) {
                            SdkLogger.logThrowable(e);
                        }
                    }

                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        super.onSignalStrengthsChanged(signalStrength);
                        try {
                            PassiveThread.currentState.signalStrengthStr = signalStrength.toString();
                            // Each of these specific raw readings is replaced by
                            // Integer.MAX_VALUE; for example getGsmSignalStrength() returning 99
                            // stores MAX_VALUE, while 20 is stored as 20.
                            PassiveThread.currentState.gsmRssi = (signalStrength.getGsmSignalStrength() == 99 ? Integer.MAX_VALUE : signalStrength.getGsmSignalStrength());
                            PassiveThread.currentState.gsmBer = (signalStrength.getGsmBitErrorRate() == 99 ? Integer.MAX_VALUE : signalStrength.getGsmBitErrorRate());
                            PassiveThread.currentState.cdmaDbm = (signalStrength.getCdmaDbm() == -120 ? Integer.MAX_VALUE : signalStrength.getCdmaDbm());
                            PassiveThread.currentState.cdmaEcio = (signalStrength.getCdmaEcio() == -160 ? Integer.MAX_VALUE : signalStrength.getCdmaEcio());
                            PassiveThread.currentState.evdoDbm = (signalStrength.getEvdoDbm() == -120 ? Integer.MAX_VALUE : signalStrength.getEvdoDbm());
                            PassiveThread.currentState.evdoEcio = (signalStrength.getEvdoEcio() == -160 ? Integer.MAX_VALUE : signalStrength.getEvdoEcio());
                        } catch (Exception e) {
                            SdkLogger.logThrowable(e);
                            SdkLogger.logCrashlytics(e, context);
                        }

                        // LTE getters are read by reflection
                        try {
                            // Catching Throwable means a missing method or a failed invoke is only
                            // logged, and the GSM and CDMA values stored above are kept.
                            Class<?> class_signalStrength = signalStrength.getClass();
                            PassiveThread.currentState.lteRsrp = (Integer) class_signalStrength.getMethod("getLteRsrp").invoke(signalStrength);
                            PassiveThread.currentState.lteRsrq = (Integer) class_signalStrength.getMethod("getLteRsrq").invoke(signalStrength);
                            PassiveThread.currentState.lteRssnr = (Integer) class_signalStrength.getMethod("getLteRssnr").invoke(signalStrength);
                            PassiveThread.currentState.lteCqi = (Integer) class_signalStrength.getMethod("getLteCqi").invoke(signalStrength);

                        } catch (Throwable e) {
                            SdkLogger.logThrowable(e);
                        }

                    }
                };
                try {
                    // Subscribes to signal strength, call state, data connection and service state
                    // events; if listen throws, phoneListener stays non-null, so later calls skip
                    // registration until _stop clears it.
                    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, context);
                }
            }
        }
    }

    /**
     * Releases each module; the polling thread and the listener are left as they are.
     */
    private void _exit() {
        SdkLogger.logMessage("MainHandlerThread::_exit()");

        for (WorkerModule wm : workers) {
            wm.release();
        }
    }

    /**
     * Synchronized because it runs on the looper for save and stop commands and directly on the
     * polling thread for change-triggered saves; insertRecord locks the same object.
     */
    private synchronized void _save(Bundle bundle) {
        try {
            SdkLogger.logMessage("MainHandlerThread::_save()");

            // Raised for the whole save and cleared at the end, even after an Exception, since the
            // outer catch handles it before locked is reset.
            locked = true;

            JSONObject meta = new JSONObject();
            HashSet<String> metricsSet = null;

            // A MODULES list in the bundle becomes a name filter; a null bundle, a missing list or
            // an empty list means no filter.
            if (bundle != null) {
                try {
                    if (bundle.getStringArrayList("MODULES") != null) {
                        metricsSet = new HashSet<>(bundle.getStringArrayList("MODULES"));
                        SdkLogger.logMessage("MainHandlerThread::_save():BUNDLE -> " + Arrays.toString(metricsSet.toArray()));
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, context);
                }
            }

            Location wmLocation = null;
            // The first module's location becomes the record's Location and the reference for each
            // module's timestamp check.
            if (!workers.isEmpty()) {
                wmLocation = workers.get(0).getLocation();
            }

            for (WorkerModule wm : workers) {
                // Example: with the filter {"A","B"}, a module named "C" is skipped and not reset,
                // so its data remains for a later save.
                if (metricsSet != null && !metricsSet.isEmpty() && !metricsSet.contains(wm.getName())) {
                    SdkLogger.logMessage("MainHandlerThread::_save(): SKIP! DOESN'T EXIST IN SET -> " + wm.getName());
                    continue;
                }

                // Modules without data are skipped and also not reset.
                if (!wm.hasData()) {
                    SdkLogger.logMessage("MainHandlerThread::_save(): SKIP! INVALID DATA -> " + wm.getName());
                    continue;
                }

                SdkLogger.logMessage("MainHandlerThread::_save():Checking data -> " + wm.getName() + " | " + wm.getResultByType(0));

                try {
                    // Example: with a reference time of 1000, a module whose location time is 1000
                    // gets getJsonResult(false), while one at 2000 gets getJsonResult(true).
                    boolean same = wm.getLocation().getTime() == wmLocation.getTime();
                    meta.put(wm.getName(), wm.getJsonResult(!same));
                } catch (JSONException e) {
                    SdkLogger.logThrowable(e);
                }
                // Each module is reset right after its result is added, so the next save collects
                // only new data.
                wm.reset();
            }

            // A record is written only when at least one module contributed; otherwise nothing is
            // inserted.
            if (meta.length() > 0) {
                try {
                    try {
                        // Read from preferences once and then cached in the field for later saves.
                        if (uniqueId == null) {
                            uniqueId = ProbePreferences.getInstance(context.getApplicationContext()).getUniqueId();
                        }
                    } catch (Exception ex) {
                        SdkLogger.logThrowable(ex);
                        SdkLogger.logCrashlytics(ex, context);
                    }

                    // Falls back to "ERROR", so the UniqueID field is never empty.
                    if (uniqueId == null || uniqueId.isEmpty()) {
                        uniqueId = "ERROR";
                    }

                    // When GdprHelper.isGdpr is true, "NONE" is sent, while the cached uniqueId
                    // itself is kept.
                    String sentUniqueId = GdprHelper.isGdpr(context) ? "NONE" : uniqueId;

                    meta.put("Location", PassiveLocationHelper.locationToJson(wmLocation));
                    meta.put("SDK", "4.2.88-ws-1");
                    meta.put("App", context.getPackageName() + "|" + ProbeCommandsManager.getAppVersion(context));
                    meta.put("UniqueID", sentUniqueId);

                    meta.put("Brand", Build.BRAND);
                    meta.put("Device", Build.DEVICE);
                    meta.put("Hardware", Build.HARDWARE);
                    meta.put("BuildId", Build.ID);
                    meta.put("Manufacturer", Build.MANUFACTURER);
                    meta.put("Model", Build.MODEL);
                    String osVersion = Build.VERSION.RELEASE;
                    // From API 23 the security patch string is appended to the release, giving the
                    // form release-patch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        osVersion = osVersion + "-" + Build.VERSION.SECURITY_PATCH;
                    }
                    meta.put("OS", osVersion);

                    // When the polling loop triggers the save, previousState has not yet been
                    // copied forward, so these fields describe the state before the change.
                    if (previousState != null) {
                        previousState.addToJson(meta);
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                }
                // A failure while adding metadata is only logged, and the record is still inserted
                // with the module results and whichever keys were set.
                insertRecord(meta.toString());
            } else {
                SdkLogger.logMessage("! MainHandlerThread::_save(): EMPTY JSON!");
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }
        // Reached after every save, so the polling loop resumes.
        locked = false;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The reason travels in arg1; _stop treats 1 specially.
     */
    public void stopCmd(int reason) {
        SdkLogger.logMessage("MainHandlerThread::stopCmd(): mode -> " + reason);
        Message msg = new Message();
        msg.what = MESSAGE_STOP;
        msg.arg1 = reason;
        handler.sendMessage(msg);
    }

    /**
     * setData with null is allowed; Message.getData() then returns an empty Bundle, so _save
     * applies no filter.
     */
    public void saveCmd(Bundle metaBundle) {
        SdkLogger.logMessage("MainHandlerThread::saveCmd()");
        Message message = new Message();
        message.what = MESSAGE_SAVE;
        message.setData(metaBundle);
        handler.sendMessage(message);
    }

    /**
     * Stops the polling thread first so it cannot start a save concurrently, then detaches the
     * listener, stops the modules, waits briefly and writes one final unfiltered save.
     */
    private void _stop(int mode) {
        SdkLogger.logMessage("MainHandlerThread::_stop()");
        try {
            if (workerThread != null) {
                workerThread.interrupt();
                // Thread.interrupted() clears the flag when it fires, so the interrupt is re-sent
                // every 50 ms until the thread ends; meanwhile the looper is blocked and queued
                // messages wait.
                while (workerThread.getState() != Thread.State.TERMINATED) {
                    SdkLogger.logMessage("MainHandlerThread::_stop():: STOPPING workerThread...");
                    workerThread.interrupt();
                    Thread.sleep(50);
                }
                workerThread = null;
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }

        try {
            // Only mode 1 stops the throughput collector; other modes leave it running.
            if (mode == 1) {
                ThroughputCollectorHelper.getInstance().stop();
            }

            if (phoneListener != null) {
                SdkLogger.logMessage("--- MainHandlerThread::_stop()::unregistered listener");
                // LISTEN_NONE unsubscribes all events, and clearing the field lets the next start
                // register a fresh listener.
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                phoneListener = null;
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }

        for (WorkerModule wm : workers) {
            wm.stop();
        }
        // A 100 ms pause on the looper between stopping the modules and the final save.
        CommonUtils.sleep(100L);
        // A null bundle means no filter, so every module holding data is written.
        _save(null);
    }

    /**
     * Stores the JSON as a "logPassive" row stamped with the current time; _save only calls it
     * with a non-empty object, so the empty branch and its analytics event are reached only by
     * other input.
     */
    private synchronized void insertRecord(String jsonStr) {
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                BackupData backupData = new BackupData();
                backupData.timestamp = System.currentTimeMillis();
                backupData.type = "logPassive";
                backupData.data = jsonStr;

                // The insert runs on the calling thread, either the looper or the polling thread.
                database.backupDataDao().insert(backupData);

                SdkLogger.logMessage("MainHandlerThread::insertToDb - inserted to DB!");
                SdkLogger.logMessage("MainHandlerThread::insertToDb: JSON -> " + backupData.data);

                CommonUtils.logAnalyticsEvent(context, "PW_valid_sample");
            } catch (Exception e) {
                SdkLogger.logThrowable(e);
                SdkLogger.logCrashlytics(e, context);
            }
        } else {
            SdkLogger.logMessage("MainHandlerThread::insertToDb: nothing to save. jsonStr.isEmpty == true");
            CommonUtils.logAnalyticsEvent(context, "PW_empty_sample");
        }
    }
}
