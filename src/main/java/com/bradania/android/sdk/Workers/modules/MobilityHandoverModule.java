/*
 * Counts cellular handovers from a series of phone-state samples and reports them as JSON. Each
 * call to startSampling, direct or through onLocation, stores a copy of the location and posts
 * work to one background HandlerThread. That work compares the sample's network type, cell id and
 * LAC with the last known values, then increments counters split by voice (call active, data not
 * connected) or data (idle, data connected) and by intra-frequency, inter-frequency or inter-RAT
 * change. hasData, getJsonResult and getResultByType read the counters on the caller's thread.
 * getJsonResult clears only the timestamps, reset clears the counters as well, and stop quits the
 * background thread.
 */
package com.bradania.android.sdk.Workers.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import org.json.JSONObject;

/**
 * A WorkerModule reported under the name "MobilityAndHOs". Its twenty int counters are written
 * only by the runnable posted in startSampling and are zeroed only by reset.
 */
public class MobilityHandoverModule implements WorkerModule {

    /**
     * Wall-clock millis of the first valid sample in the current window, or -1 when no valid
     * sample has run since construction, reset or getJsonResult.
     */
    private volatile long startTimestamp;
    /**
     * Set only by getJsonResult just before it builds the JSON, then cleared to -1 after the
     * build, so it is -1 between calls.
     */
    private volatile long finishTimestamp;
    /**
     * Copy of the last location passed to startSampling. It is kept across reset and
     * getJsonResult, and hasData needs it to be non-null.
     */
    private Location lastLocation;
    /**
     * Created lazily by startSampling and shared by every sample posted afterwards. It stays null
     * until the first sample.
     */
    private HandlerThread handlerThread;
    /**
     * Held only for crash logging inside the background runnable.
     */
    private Context appContext;
    /**
     * Last known LAC, network type and cell id. They are updated at the end of each valid sample,
     * and the unknown LAC and cell values never overwrite known ones.
     */
    private int previousLac;
    private int previousNetworkType;
    private int previousCellId;
    /**
     * Per-sample values are copied from the PhoneState at the start of each run and read only
     * inside that run.
     */
    private int dataState;
    private int callState;
    private int networkType;
    private int cellId;
    private int lac;
    /**
     * Handover counters, one per JSON key, each incremented by one matching sample.
     */
    private int voiceIntraFreqHoGsm;
    private int voiceIntraFreqHo3g;
    private int voiceIntraFreqHoLte;
    private int dataIntraFreqHoGsm;
    private int dataIntraFreqHo3g;
    private int dataIntraFreqHoLte;
    private int voiceInterFreqHo3g;
    private int voiceInterFreqHoLte;
    private int dataInterFreqHo3g;
    private int dataInterFreqHoLte;
    private int voiceInterRatHo2g3g;
    private int voiceInterRatHo3g2g;
    private int srvcc4g2g;
    private int srvcc4g3g;
    private int dataInterRatHo2g3g;
    private int dataInterRatHo2g4g;
    private int dataInterRatHo3g2g;
    private int dataInterRatHo3g4g;
    private int dataInterRatHo4g2g;
    private int dataInterRatHo4g3g;

    public MobilityHandoverModule(Context context) {
        this.lastLocation = null;
        this.startTimestamp = -1L;
        this.finishTimestamp = -1L;
        // Keeps the application context, not the caller's context, since the module outlives any
        // single sample.
        this.appContext = context.getApplicationContext();
        // These are "nothing seen yet" markers: MAX_VALUE for the LAC and -1 for the cell id and
        // network type. Because of them, the first sample cannot count an intra- or
        // inter-frequency handover. reset leaves these alone, so comparison with the last sample
        // carries on across resets.
        this.previousLac = Integer.MAX_VALUE;
        this.previousCellId = -1;
        this.previousNetworkType = -1;

        // reset sets the timestamps to -1 and zeroes the counters, so construction and reset begin
        // from the same window state.
        reset();
    }

    /**
     * Uses the same keys as getJsonResult but skips the hasData check. It always includes
     * Location, does not set finishTimestamp, clears nothing, and returns null if any put throws.
     */
    private String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {

            // Location is written whatever the hasData result. getJsonResult, by contrast, writes
            // it only when asked.
            jsonObject.put("Location", PassiveLocationHelper.locationToJson(lastLocation));
            jsonObject.put("startTimestamp", startTimestamp);
            jsonObject.put("finishTimestamp", finishTimestamp);
            // A zero counter gets no key, so a reader must treat a missing key as zero.
            if (voiceIntraFreqHoGsm != 0) jsonObject.put("voiceIntraFreqHO_gsm", voiceIntraFreqHoGsm);
            if (voiceIntraFreqHo3g != 0) jsonObject.put("voiceIntraFreqHO_3g", voiceIntraFreqHo3g);
            if (voiceIntraFreqHoLte != 0) jsonObject.put("voiceIntraFreqHO_lte", voiceIntraFreqHoLte);
            if (dataIntraFreqHoGsm != 0) jsonObject.put("dataIntraFreqHO_gsm", dataIntraFreqHoGsm);
            if (dataIntraFreqHo3g != 0) jsonObject.put("dataIntraFreqHO_3g", dataIntraFreqHo3g);
            if (dataIntraFreqHoLte != 0) jsonObject.put("dataIntraFreqHO_lte", dataIntraFreqHoLte);
            if (voiceInterFreqHo3g != 0) jsonObject.put("voiceInterFreqHO_3g", voiceInterFreqHo3g);
            if (voiceInterFreqHoLte != 0) jsonObject.put("voiceInterFreqHO_lte", voiceInterFreqHoLte);
            if (dataInterFreqHo3g != 0) jsonObject.put("dataInterFreqHO_3g", dataInterFreqHo3g);
            if (dataInterFreqHoLte != 0) jsonObject.put("dataInterFreqHO_lte", dataInterFreqHoLte);
            if (voiceInterRatHo2g3g != 0) jsonObject.put("voiceInterRATHO_2g3g", voiceInterRatHo2g3g);
            if (voiceInterRatHo3g2g != 0) jsonObject.put("voiceInterRATHO_3g2g", voiceInterRatHo3g2g);
            if (srvcc4g2g != 0) jsonObject.put("SRVCC_4g2g", srvcc4g2g);
            if (srvcc4g3g != 0) jsonObject.put("SRVCC_4g3g", srvcc4g3g);
            if (dataInterRatHo2g3g != 0) jsonObject.put("dataInterRATHO_2g3g", dataInterRatHo2g3g);
            if (dataInterRatHo2g4g != 0) jsonObject.put("dataInterRATHO_2g4g", dataInterRatHo2g4g);
            if (dataInterRatHo3g2g != 0) jsonObject.put("dataInterRATHO_3g2g", dataInterRatHo3g2g);
            if (dataInterRatHo3g4g != 0) jsonObject.put("dataInterRATHO_3g4g", dataInterRatHo3g4g);
            if (dataInterRatHo4g2g != 0) jsonObject.put("dataInterRATHO_4g2g", dataInterRatHo4g2g);
            if (dataInterRatHo4g3g != 0) jsonObject.put("dataInterRATHO_4g3g", dataInterRatHo4g3g);

        } catch (Exception e) {
            // Unlike getJsonResult, the exception is not logged here.
            jsonObject = null;
        }

        return jsonObject != null ? jsonObject.toString() : null;
    }

    @Override
    public void stop() {
        // Quitting the thread stops further samples from being processed. Counters and timestamps
        // are left as they are.
        SdkLogger.logMessage("MobilityAndHOsModule::stop()");

        // The thread is null if startSampling was never called.
        if (handlerThread != null) {
            // Looper.quit drops messages still queued, so samples posted but not yet run are lost.
            handlerThread.quit();
        }

        // release is currently a no-op.
        release();
    }

    @Override
    public void reset() {
        SdkLogger.logMessage("MobilityAndHOsModule::reset()");

        // The previous* fields and lastLocation survive this, so hasData becomes false only
        // because every counter is zero again.
        startTimestamp = -1L;
        finishTimestamp = -1L;
        voiceIntraFreqHoGsm =
                voiceIntraFreqHo3g =
                        voiceIntraFreqHoLte =
                                dataIntraFreqHoGsm =
                                        dataIntraFreqHo3g =
                                                dataIntraFreqHoLte =
                                                        voiceInterFreqHo3g =
                                                                voiceInterFreqHoLte =
                                                                        dataInterFreqHo3g =
                                                                                dataInterFreqHoLte =
                                                                                        voiceInterRatHo2g3g =
                                                                                                voiceInterRatHo3g2g =
                                                                                                        srvcc4g2g =
                                                                                                                srvcc4g3g =
                                                                                                                        dataInterRatHo2g3g =
                                                                                                                                dataInterRatHo2g4g =
                                                                                                                                        dataInterRatHo3g2g =
                                                                                                                                                dataInterRatHo3g4g =
                                                                                                                                                        dataInterRatHo4g2g =
                                                                                                                                                                dataInterRatHo4g3g = 0;

    }

    @Override
    public Location getLocation() {
        // Returns the stored copy itself, not a new copy on each call.
        return lastLocation;
    }

    @Override
    public JSONObject getJsonResult(boolean withLocation) {
        SdkLogger.logMessage("MobilityAndHOsModule::getJsonResult()");

        JSONObject jsonObject = new JSONObject();
        // The check runs before finishTimestamp is set, so a null result leaves both timestamps
        // unchanged.
        if (!hasData()) {
            SdkLogger.logMessage("MobilityAndHOsModule::getJsonResult: INVALID result");
            return null;
        }

        // Marks the end of the reporting window at the moment the result is built.
        finishTimestamp = System.currentTimeMillis();

        try {

            // When withLocation is false, no Location key is written, even though hasData required
            // lastLocation to be non-null.
            if (withLocation) {
                jsonObject.put("Location", PassiveLocationHelper.locationToJson(lastLocation));
            }
            // If counters remain from an earlier window and no valid sample has run since the last
            // call, this writes -1.
            jsonObject.put("startTimestamp", startTimestamp);
            jsonObject.put("finishTimestamp", finishTimestamp);
            // Same key names and zero-skipping as toJsonString.
            if (voiceIntraFreqHoGsm != 0) jsonObject.put("voiceIntraFreqHO_gsm", voiceIntraFreqHoGsm);
            if (voiceIntraFreqHo3g != 0) jsonObject.put("voiceIntraFreqHO_3g", voiceIntraFreqHo3g);
            if (voiceIntraFreqHoLte != 0) jsonObject.put("voiceIntraFreqHO_lte", voiceIntraFreqHoLte);
            if (dataIntraFreqHoGsm != 0) jsonObject.put("dataIntraFreqHO_gsm", dataIntraFreqHoGsm);
            if (dataIntraFreqHo3g != 0) jsonObject.put("dataIntraFreqHO_3g", dataIntraFreqHo3g);
            if (dataIntraFreqHoLte != 0) jsonObject.put("dataIntraFreqHO_lte", dataIntraFreqHoLte);
            if (voiceInterFreqHo3g != 0) jsonObject.put("voiceInterFreqHO_3g", voiceInterFreqHo3g);
            if (voiceInterFreqHoLte != 0) jsonObject.put("voiceInterFreqHO_lte", voiceInterFreqHoLte);
            if (dataInterFreqHo3g != 0) jsonObject.put("dataInterFreqHO_3g", dataInterFreqHo3g);
            if (dataInterFreqHoLte != 0) jsonObject.put("dataInterFreqHO_lte", dataInterFreqHoLte);
            if (voiceInterRatHo2g3g != 0) jsonObject.put("voiceInterRATHO_2g3g", voiceInterRatHo2g3g);
            if (voiceInterRatHo3g2g != 0) jsonObject.put("voiceInterRATHO_3g2g", voiceInterRatHo3g2g);
            if (srvcc4g2g != 0) jsonObject.put("SRVCC_4g2g", srvcc4g2g);
            if (srvcc4g3g != 0) jsonObject.put("SRVCC_4g3g", srvcc4g3g);
            if (dataInterRatHo2g3g != 0) jsonObject.put("dataInterRATHO_2g3g", dataInterRatHo2g3g);
            if (dataInterRatHo2g4g != 0) jsonObject.put("dataInterRATHO_2g4g", dataInterRatHo2g4g);
            if (dataInterRatHo3g2g != 0) jsonObject.put("dataInterRATHO_3g2g", dataInterRatHo3g2g);
            if (dataInterRatHo3g4g != 0) jsonObject.put("dataInterRATHO_3g4g", dataInterRatHo3g4g);
            if (dataInterRatHo4g2g != 0) jsonObject.put("dataInterRATHO_4g2g", dataInterRatHo4g2g);
            if (dataInterRatHo4g3g != 0) jsonObject.put("dataInterRATHO_4g3g", dataInterRatHo4g3g);

        } catch (Exception e) {
            // On failure the partial object is dropped and null is returned, but the timestamps
            // below are still cleared.
            SdkLogger.logThrowable(e);
            jsonObject = null;
        }

        // reset all after save
        startTimestamp = -1L;
        // Only the timestamps are cleared, and this happens even when building the JSON failed and
        // null is returned. Counters keep accumulating until reset, so the next result repeats
        // these handovers.
        finishTimestamp = -1L;

        return jsonObject;
    }


    @Override
    public boolean hasData() {
        // True only when at least one handover was counted and a location has been stored. For
        // example, one srvcc4g3g with lastLocation still null gives false. lastLocation is
        // assigned before the posted work runs, so a sample dropped later in the runnable can
        // still set it.
        return voiceIntraFreqHoGsm + voiceIntraFreqHo3g + voiceIntraFreqHoLte +
                dataIntraFreqHoGsm + dataIntraFreqHo3g + dataIntraFreqHoLte +
                voiceInterFreqHo3g + voiceInterFreqHoLte +
                dataInterFreqHo3g + dataInterFreqHoLte +
                voiceInterRatHo2g3g + voiceInterRatHo3g2g +
                srvcc4g2g + srvcc4g3g +
                dataInterRatHo2g3g + dataInterRatHo2g4g +
                dataInterRatHo3g2g + dataInterRatHo3g4g +
                dataInterRatHo4g2g + dataInterRatHo4g3g > 0 && lastLocation != null;
    }

    @Override
    public void onLocation(Location location) {
        // Location updates sample with no explicit phone state, so the sample falls back to
        // PassiveThread.previousState.
        startSampling(location, null);
    }

    @Override
    public Object getResultByType(int type) {
        // Only type 0 yields a result, the JSON string. Every other value returns null.
        if (type == 0) {
            // Builds a fresh string on each call without changing any state.
            return toJsonString();
        }
        return null;
    }

    @Override
    public String getName() {
        // Differs from the "MobilityAndHOsModule" prefix used in log messages.
        return "MobilityAndHOs";
    }

    /**
     * Called by stop. It frees nothing here.
     */
    @Override
    public void release() {

    }

    /**
     * Stores the location at once on the caller's thread, then posts the handover comparison to
     * the background thread. A null phoneState means the shared PassiveThread.previousState is
     * read when the work runs, not when it is posted.
     */
    public void startSampling(final Location location, final PhoneState phoneState) {
        // stop quits this thread, and a new one is started only once the old one has terminated.
        // Samples run one at a time, in posting order, on this thread.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            // The thread name matches getName.
            handlerThread = new HandlerThread("MobilityAndHOs");
            handlerThread.start();
        }

        // Copied with the Location copy constructor, which dereferences its argument, so a null
        // location throws here on the caller's thread, outside the try below.
        lastLocation = new Location(location);

        // A new Handler on the same looper each time. All samples share one message queue and run
        // in the order they were posted.
        new Handler(handlerThread.getLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {

                    // Below API 17, every sample returns here without touching state, so counters
                    // stay zero and hasData never turns true.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        SdkLogger.logMessage("@ MobilityAndHOsModule:: Build.VERSION.SDK_INT < 17 API");
                        return;
                    }

                    final PhoneState state;
                    // When no state is supplied, the shared PassiveThread.previousState is
                    // used. If that is null, the field reads below throw and the catch drops the
                    // sample.
                    if (phoneState == null) {
                        state = PassiveThread.previousState;
                    } else {
                        state = phoneState;
                    }

                    // The three states are read once so that all checks below see one consistent
                    // snapshot.
                    dataState = state.dataState;
                    callState = state.telephonyCallState;
                    networkType = state.networkType;

                    // MAX_VALUE marks an unavailable value. Returning here skips the
                    // startTimestamp update and leaves the previous* fields unchanged, so the next
                    // valid sample is compared with the last valid one.
                    if (dataState == Integer.MAX_VALUE || networkType == Integer.MAX_VALUE || callState == Integer.MAX_VALUE) {
                        SdkLogger.logMessage("@ MobilityAndHOsModule:: DS, NT, CS - UNAVAILABLE");
                        return;
                    }

                    // startTimestamp is set by the first valid sample after construction, reset
                    // or getJsonResult. It keeps that value until the next of those.
                    if (startTimestamp == -1L) {
                        // Set only after the validity checks, so dropped samples never open a
                        // window.
                        startTimestamp = System.currentTimeMillis();
                    }

                    // A cell id of -1 means unknown and blocks every cell-change check; PhoneState
                    // marks an unknown cell with MAX_VALUE.
                    cellId = state.cellId == Integer.MAX_VALUE ? -1 : state.cellId;
                    // lac comes from chNumber. MAX_VALUE there means unknown and disables every
                    // LAC comparison below.
                    lac = state.chNumber;

                    // cellId hO Voice
                    if (previousCellId != -1 && cellId != -1 && cellId != previousCellId) {
                        // 2g
                        if (callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                            // Voice means a non-idle call with data not connected. A call with
                            // data connected, or idle with no data, matches neither the voice nor
                            // the data branches. The 2G case compares only cell ids, not LAC, so a
                            // 2G cell change across LACs still counts here.
                            if (previousNetworkType == networkType &&
                                    CommonUtils.is2G(networkType)) {
                                voiceIntraFreqHoGsm++;
                            }
                        }
                    }

                    // cellId hO Voice 3g
                    if (previousLac != Integer.MAX_VALUE && lac != Integer.MAX_VALUE &&
                            previousLac == lac && previousCellId != -1 && cellId != -1 && cellId != previousCellId) {
                        // Needs the same LAC, the same network type and a new cell. Example:
                        // previous 3G, LAC 10, cell 5; now 3G, LAC 10, cell 6, during a call with
                        // no data gives voiceIntraFreqHo3g 0 to 1.
                        if (callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                            if (previousNetworkType == networkType &&
                                    CommonUtils.is3G(networkType)) {
                                voiceIntraFreqHo3g++;
                            }
                        }
                    }

                    // cellId hO Voice LTE
                    if (previousLac != Integer.MAX_VALUE && lac != Integer.MAX_VALUE &&
                            previousLac == lac && previousCellId != -1 && cellId != -1 && cellId != previousCellId) {
                        // Same rule as the 3G case, with the network type classed as 4G.
                        if (callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                            if (previousNetworkType == networkType &&
                                    CommonUtils.is4G(networkType)) {
                                voiceIntraFreqHoLte++;
                            }
                        }
                    }

                    // cellId hO GPRS
                    if (previousCellId != -1 && cellId != -1 && cellId != previousCellId) {
                        // 2g
                        if (previousNetworkType == networkType &&
                                CommonUtils.is2G(networkType)) {
                            // Data means an idle call with data connected. Like voice 2G, it
                            // ignores the LAC.
                            if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                                dataIntraFreqHoGsm++;
                            }
                        }
                    }

                    // cellId hO GPRS 3G
                    if (previousLac != Integer.MAX_VALUE && lac != Integer.MAX_VALUE &&
                            previousLac == lac && previousCellId != -1 && cellId != -1 && cellId != previousCellId) {
                        // Same LAC and type, with a new cell, while idle with data connected.
                        if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            if (previousNetworkType == networkType &&
                                    CommonUtils.is3G(networkType)) {
                                dataIntraFreqHo3g++;
                            }
                        }
                    }

                    // cellId hO GPRS LTE
                    if (previousLac != Integer.MAX_VALUE && lac != Integer.MAX_VALUE &&
                            previousLac == lac && previousCellId != -1 && cellId != -1 && cellId != previousCellId) {
                        // The LTE variant of the data same-LAC cell change.
                        if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            if (previousNetworkType == networkType &&
                                    CommonUtils.is4G(networkType)) {
                                dataIntraFreqHoLte++;
                            }
                        }
                    }

                    // lac hO Voice 3g
                    if (previousLac != Integer.MAX_VALUE && lac != Integer.MAX_VALUE &&
                            previousLac != lac) {
                        // A LAC change with an unchanged network type. Cell ids are not checked.
                        // Example: 3G LAC 10 to 3G LAC 11 during a call gives voiceInterFreqHo3g 0
                        // to 1, while the same-LAC checks above fail. No counter exists for a 2G
                        // LAC change.
                        if (callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                            if (previousNetworkType == networkType &&
                                    CommonUtils.is3G(networkType)) {
                                voiceInterFreqHo3g++;
                            }
                        }
                    }

                    // lac hO Voice lte
                    if (previousLac != Integer.MAX_VALUE && lac != Integer.MAX_VALUE &&
                            previousLac != lac) {
                        // The 4G variant of the voice LAC-change rule.
                        if (callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                            if (previousNetworkType == networkType &&
                                    CommonUtils.is4G(networkType)) {
                                voiceInterFreqHoLte++;
                            }
                        }
                    }

                    // lac hO GPRS 3G
                    if (previousLac != Integer.MAX_VALUE && lac != Integer.MAX_VALUE &&
                            previousLac != lac) {
                        // The data variant: idle with data connected, LAC changed, type 3G on both
                        // samples.
                        if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            if (previousNetworkType == networkType &&
                                    CommonUtils.is3G(networkType)) {
                                dataInterFreqHo3g++;
                            }
                        }
                    }

                    // lac hO GPRS lte
                    if (previousLac != Integer.MAX_VALUE && lac != Integer.MAX_VALUE &&
                            previousLac != lac) {
                        // The data LAC-change rule for 4G on both samples.
                        if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            if (previousNetworkType == networkType &&
                                    CommonUtils.is4G(networkType)) {
                                dataInterFreqHoLte++;
                            }
                        }
                    }

                    // interrat hO 2g3g
                    if (CommonUtils.is2G(previousNetworkType)) {
                        // Inter-RAT checks need only the type classes of the previous and current
                        // samples. LAC and cell id are not used.
                        if (CommonUtils.is3G(networkType)) {
                            // A voice move from 2G to 3G.
                            if (callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                                voiceInterRatHo2g3g++;
                            }
                        }
                    }

                    // interrat hO 3g2g
                    if (CommonUtils.is2G(networkType)) {
                        if (CommonUtils.is3G(previousNetworkType)) {
                            // The reverse voice move, from 3G to 2G.
                            if (callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                                voiceInterRatHo3g2g++;
                            }
                        }
                    }

                    // SRVCC hO 4g2g
                    if (CommonUtils.is4G(previousNetworkType)) {
                        // A voice move from 4G to 2G is counted as SRVCC, not as an inter-RAT
                        // counter.
                        if (CommonUtils.is2G(networkType)) {
                            if (callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                                srvcc4g2g++;
                            }
                        }
                    }

                    // SRVCC hO 4g3g
                    if (CommonUtils.is4G(previousNetworkType)) {
                        // A voice move from 4G to 3G, also counted as SRVCC.
                        if (CommonUtils.is3G(networkType)) {
                            if (callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                                srvcc4g3g++;
                            }
                        }
                    }

                    // interrat data ho 2g3g
                    if (CommonUtils.is2G(previousNetworkType)) {
                        // Data inter-RAT counters cover six directions, including moves up to 4G,
                        // which have no voice counterpart.
                        if (CommonUtils.is3G(networkType)) {
                            if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                                dataInterRatHo2g3g++;
                            }
                        }
                    }

                    // interrat data ho 2g4g
                    if (CommonUtils.is2G(previousNetworkType)) {
                        // A data move from 2G to 4G.
                        if (CommonUtils.is4G(networkType)) {
                            if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                                dataInterRatHo2g4g++;
                            }
                        }
                    }

                    // interrat data ho 3g2g
                    if (CommonUtils.is3G(previousNetworkType)) {
                        // A data move from 3G to 2G.
                        if (CommonUtils.is2G(networkType)) {
                            if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                                dataInterRatHo3g2g++;
                            }
                        }
                    }

                    // interrat data ho 3g4g
                    if (CommonUtils.is4G(networkType)) {
                        // The current type is tested first and the previous one second. The result
                        // is the same as the other orderings.
                        if (CommonUtils.is3G(previousNetworkType)) {
                            if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                                dataInterRatHo3g4g++;
                            }
                        }
                    }


                    // interrat data ho 4g2g
                    if (CommonUtils.is4G(previousNetworkType)) {
                        // A data move from 4G to 2G.
                        if (CommonUtils.is2G(networkType)) {
                            if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                                dataInterRatHo4g2g++;
                            }
                        }
                    }

                    // interrat data ho 4g3g
                    if (CommonUtils.is4G(previousNetworkType)) {
                        // A data move from 4G to 3G.
                        if (CommonUtils.is3G(networkType)) {
                            if (callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                                dataInterRatHo4g3g++;
                            }
                        }
                    }


                    // The network type is always replaced. LAC and cell id are replaced only when
                    // known. For example, cells 100, then unknown, then 200 compare 200 with 100
                    // and count a change.
                    previousNetworkType = networkType;
                    if (lac != Integer.MAX_VALUE) {
                        previousLac = lac;
                    }
                    if (cellId != -1) {
                        previousCellId = cellId;
                    }

                } catch (Exception e) {
                    // Any exception, including a null shared state, drops this sample after the
                    // logging below. previous* values changed before the throw are not rolled
                    // back.
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, appContext);
                }
            }
        });

    }

}
