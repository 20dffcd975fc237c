package com.bradania.android.sdk.Workers.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Module that samples the signal values of all cell types and counts the networks seen, including WiFi, on each location update
 */
public class SignalStrengthModule implements WorkerModule {

    //time/signal strength
    private HashMap<Long, String> signalStrengthByTime;

    //networks
    private HashMap<String, Integer> networkCounts;

    // 2G (GSM)
    private HashMap<Integer, Integer> gsmRssiCounts;
    private HashMap<Integer, Integer> gsmBerCounts;

    // 2G/3G (CDMA)
    private HashMap<Integer, Integer> cdmaDbmCounts;
    private HashMap<Integer, Integer> cdmaEcioCounts;
    private HashMap<Integer, Integer> evdoDbmCounts;
    private HashMap<Integer, Integer> evdoEcioCounts;

    // 4G (LTE)
    private HashMap<Integer, Integer> lteRsrpCounts;
    private HashMap<Integer, Integer> lteRsrqCounts;
    private HashMap<Integer, Integer> lteRssnrCounts;
    private HashMap<Integer, Integer> lteCqiCounts;

    //the last location received
    private Location lastLocation = null;

    //signal values for each type
    private volatile int gsmRssi;
    private volatile int gsmBer;
    private volatile int cdmaDbm;
    private volatile int cdmaEcio;
    private volatile int evdoDbm;
    private volatile int evdoEcio;
    private volatile int lteRsrp;
    private volatile int lteRsrq;
    private volatile int lteRssnr;
    private volatile int lteCqi;

    /**
     * -1 means no sample since the last reset or report. The first sample sets it, and
     * getJsonResult restores -1 after each report.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;


    /**
     * Created lazily by onLocation and recreated there once it has terminated. All counting runs
     * on its looper.
     */
    private HandlerThread workerThread;
    private Context context;


    /**
     * Keeps only the application context, which lives as long as the process. reset allocates
     * every map, so none is null before the first update.
     */
    public SignalStrengthModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /**
     * Same layout as getJsonResult, with three differences: Location is always written,
     * finishTimestamp is not set here, and the timestamps are not reset afterwards. Calling it
     * does not start a new report window. Returns null if building fails.
     */
    private synchronized String toJsonString() {
        JSONObject result = new JSONObject();
            // Strength map
            HashMap<Long, String> strengthByTime = signalStrengthByTime;
            // Each map is read into a local once, so every loop uses the map present at this point
            // even if reset swaps in new ones. evdoDbmCounts is the exception: it is read through
            // the field inside its loop.
            JSONObject signalStrengthJson = new JSONObject();

            HashMap<String, Integer> NWC = networkCounts;
            JSONObject networkJson = new JSONObject();

            // 2G (GSM)
            HashMap<Integer, Integer> GRC = gsmRssiCounts;
            JSONObject gsmRssiJson = new JSONObject();
            HashMap<Integer, Integer> GBC = gsmBerCounts;
            JSONObject gsmBerJson = new JSONObject();

            // 2G/3G (CDMA)
            HashMap<Integer, Integer> CDC = cdmaDbmCounts;
            JSONObject cdmaDbmJson = new JSONObject();
            HashMap<Integer, Integer> CEC = cdmaEcioCounts;
            JSONObject cdmaEcioJson = new JSONObject();
            JSONObject evdoDbmJson = new JSONObject();
            HashMap<Integer, Integer> EEC = evdoEcioCounts;
            JSONObject evdoEcioJson = new JSONObject();

            // 4G (LTE)
            HashMap<Integer, Integer> LRPC = lteRsrpCounts;
            JSONObject lteRsrpJson = new JSONObject();
            HashMap<Integer, Integer> LRQC = lteRsrqCounts;
            JSONObject lteRsrqJson = new JSONObject();
            HashMap<Integer, Integer> LSC = lteRssnrCounts;
            JSONObject lteRssnrJson = new JSONObject();
            HashMap<Integer, Integer> LCC = lteCqiCounts;
            JSONObject lteCqiJson = new JSONObject();

            try {
                for (Long key : strengthByTime.keySet()) {
                    // JSON keys must be strings, so the millisecond timestamp becomes the key and
                    // the stored string its value.
                    signalStrengthJson.put(String.valueOf(key), strengthByTime.get(key));
                }

                for (String key : NWC.keySet()) {
                    networkJson.put(String.valueOf(key), NWC.get(key));
                }

                // 2G (GSM)
                for (Integer key : GRC.keySet()) {
                    // Histogram entry with the reading as key and the times it was seen as value.
                    // For example, RSSI 12 seen three times gives "12": 3.
                    gsmRssiJson.put(String.valueOf(key), GRC.get(key));
                }
                for (Integer key : GBC.keySet()) {
                    gsmBerJson.put(String.valueOf(key), GBC.get(key));
                }

                // 2G/3G (CDMA)
                for (Integer key : CDC.keySet()) {
                    cdmaDbmJson.put(String.valueOf(key), CDC.get(key));
                }
                for (Integer key : CEC.keySet()) {
                    cdmaEcioJson.put(String.valueOf(key), CEC.get(key));
                }
                for (Integer key : this.evdoDbmCounts.keySet()) {
                    evdoDbmJson.put(String.valueOf(key), this.evdoDbmCounts.get(key));
                }
                for (Integer key : EEC.keySet()) {
                    evdoEcioJson.put(String.valueOf(key), EEC.get(key));
                }

                // 4G (LTE)
                for (Integer key : LRPC.keySet()) {
                    lteRsrpJson.put(String.valueOf(key), LRPC.get(key));
                }
                for (Integer key : LRQC.keySet()) {
                    lteRsrqJson.put(String.valueOf(key), LRQC.get(key));
                }
                for (Integer key : LSC.keySet()) {
                    lteRssnrJson.put(String.valueOf(key), LSC.get(key));
                }
                for (Integer key : LCC.keySet()) {
                    lteCqiJson.put(String.valueOf(key), LCC.get(key));
                }

                // Put to json
                result.put("Location", PassiveLocationHelper.locationToJson(lastLocation));
                result.put("startTimestamp", startTimestamp);
                result.put("finishTimestamp", finishTimestamp);

                // Empty lists are left out entirely, while both timestamps are always written.
                if (signalStrengthJson.length() > 0)
                    result.put("signalStrengthList", signalStrengthJson);
                if (networkJson.length() > 0)
                    result.put("NetworkList", networkJson);
                if (gsmRssiJson.length() > 0)
                    result.put("GSM_RSSIList", gsmRssiJson);
                if (gsmBerJson.length() > 0)
                    result.put("GSM_BERList", gsmBerJson);
                if (cdmaDbmJson.length() > 0)
                    result.put("CDMA_dBmList", cdmaDbmJson);
                if (cdmaEcioJson.length() > 0)
                    result.put("CDMA_ECIOList", cdmaEcioJson);
                if (evdoDbmJson.length() > 0)
                    result.put("EVDO_dBmList", evdoDbmJson);
                if (evdoEcioJson.length() > 0)
                    result.put("EVDO_ECIOList", evdoEcioJson);
                if (lteRsrpJson.length() > 0)
                    result.put("LTE_RSRPList", lteRsrpJson);
                if (lteRsrqJson.length() > 0)
                    result.put("LTE_RSRQList", lteRsrqJson);
                if (lteRssnrJson.length() > 0)
                    result.put("LTE_RSSNRList", lteRssnrJson);
                if (lteCqiJson.length() > 0)
                    result.put("LTE_CQIList", lteCqiJson);

            } catch (Exception e) {
                SdkLogger.logThrowable(e);
                result = null;
            }
        // Null when any put failed.
        return result == null ? null : result.toString();
    }

    @Override
    public void stop() {
        SdkLogger.logMessage("SignalStrengthModule::stop()");
        // quit drops messages still queued, so samples posted but not yet run are lost. The next
        // onLocation starts a new thread once this one has terminated.
        if (workerThread != null) {
            workerThread.quit();
        }
        release();
    }

    @Override
    public synchronized void reset() {
        SdkLogger.logMessage("SignalStrengthModule::reset()");
        // Restoring -1 lets the next sample set startTimestamp again.
        startTimestamp = -1;
        finishTimestamp = -1;

        // Integer.MAX_VALUE marks a reading as absent, and onLocation never counts it.
        lteCqi = Integer.MAX_VALUE;
        lteRssnr = Integer.MAX_VALUE;
        lteRsrq = Integer.MAX_VALUE;
        lteRsrp = Integer.MAX_VALUE;
        evdoEcio = Integer.MAX_VALUE;
        evdoDbm = Integer.MAX_VALUE;
        cdmaEcio = Integer.MAX_VALUE;
        cdmaDbm = Integer.MAX_VALUE;
        gsmBer = Integer.MAX_VALUE;
        gsmRssi = Integer.MAX_VALUE;


        // Old maps are cleared before being replaced, so anything still holding them sees them
        // empty.
        if (signalStrengthByTime != null) signalStrengthByTime.clear();

        if (networkCounts != null) networkCounts.clear();

        if (gsmRssiCounts != null) gsmRssiCounts.clear();
        if (gsmBerCounts != null) gsmBerCounts.clear();

        if (cdmaDbmCounts != null) cdmaDbmCounts.clear();
        if (cdmaEcioCounts != null) cdmaEcioCounts.clear();
        if (evdoDbmCounts != null) evdoDbmCounts.clear();
        if (evdoEcioCounts != null) evdoEcioCounts.clear();

        if (lteRsrpCounts != null) lteRsrpCounts.clear();
        if (lteRsrqCounts != null) lteRsrqCounts.clear();
        if (lteRssnrCounts != null) lteRssnrCounts.clear();
        if (lteCqiCounts != null) lteCqiCounts.clear();

        // Fresh maps here mean every field is non-null after construction and after each reset.
        signalStrengthByTime = new HashMap<>();

        networkCounts = new HashMap<>();

        gsmRssiCounts = new HashMap<>();
        gsmBerCounts = new HashMap<>();

        cdmaDbmCounts = new HashMap<>();
        cdmaEcioCounts = new HashMap<>();
        evdoDbmCounts = new HashMap<>();
        evdoEcioCounts = new HashMap<>();

        lteRsrpCounts = new HashMap<>();
        lteRsrqCounts = new HashMap<>();
        lteRssnrCounts = new HashMap<>();
        lteCqiCounts = new HashMap<>();
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public synchronized JSONObject getJsonResult(boolean inclLocation) {
        SdkLogger.logMessage("SignalStrengthModule::getJsonResult()");
        // No data means either no counts at all or no location yet. Nothing is built and the
        // timestamps stay as they are.
        if (!hasData()) {
            SdkLogger.logMessage("SignalStrengthModule::getJsonResult: INVALID result");
            return null;
        }
        JSONObject result = new JSONObject();
        // Strength map
        HashMap<Long, String> strengthByTime = signalStrengthByTime;
        // Each map is read into a local once, so the loops use the map present at this point even
        // if reset swaps in new ones. evdoDbmCounts is read through the field inside its loop.
        JSONObject signalStrengthJson = new JSONObject();

        HashMap<String, Integer> NWC = networkCounts;
        JSONObject networkJson = new JSONObject();

        // 2G (GSM)
        HashMap<Integer, Integer> GRC = gsmRssiCounts;
        JSONObject gsmRssiJson = new JSONObject();
        HashMap<Integer, Integer> GBC = gsmBerCounts;
        JSONObject gsmBerJson = new JSONObject();

        // 2G/3G (CDMA)
        HashMap<Integer, Integer> CDC = cdmaDbmCounts;
        JSONObject cdmaDbmJson = new JSONObject();
        HashMap<Integer, Integer> CEC = cdmaEcioCounts;
        JSONObject cdmaEcioJson = new JSONObject();
        JSONObject evdoDbmJson = new JSONObject();
        HashMap<Integer, Integer> EEC = evdoEcioCounts;
        JSONObject evdoEcioJson = new JSONObject();

        // 4G (LTE)
        HashMap<Integer, Integer> LRPC = lteRsrpCounts;
        JSONObject lteRsrpJson = new JSONObject();
        HashMap<Integer, Integer> LRQC = lteRsrqCounts;
        JSONObject lteRsrqJson = new JSONObject();
        HashMap<Integer, Integer> LSC = lteRssnrCounts;
        JSONObject lteRssnrJson = new JSONObject();
        HashMap<Integer, Integer> LCC = lteCqiCounts;
        JSONObject lteCqiJson = new JSONObject();

        // The report window ends now. It started at the first sample after the previous report or
        // reset.
        finishTimestamp = System.currentTimeMillis();

        try {
            for (Long key : strengthByTime.keySet()) {
                signalStrengthJson.put(String.valueOf(key), strengthByTime.get(key));
            }

            for (String key : NWC.keySet()) {
                networkJson.put(String.valueOf(key), NWC.get(key));
            }

            // 2G (GSM)
            for (Integer key : GRC.keySet()) {
                // Histogram entry with the reading as key and its count as value. For example,
                // RSRP -95 seen twice gives "-95": 2.
                gsmRssiJson.put(String.valueOf(key), GRC.get(key));
            }
            for (Integer key : GBC.keySet()) {
                gsmBerJson.put(String.valueOf(key), GBC.get(key));
            }

            // 2G/3G (CDMA)
            for (Integer key : CDC.keySet()) {
                cdmaDbmJson.put(String.valueOf(key), CDC.get(key));
            }
            for (Integer key : CEC.keySet()) {
                cdmaEcioJson.put(String.valueOf(key), CEC.get(key));
            }
            for (Integer key : this.evdoDbmCounts.keySet()) {
                evdoDbmJson.put(String.valueOf(key), this.evdoDbmCounts.get(key));
            }
            for (Integer key : EEC.keySet()) {
                evdoEcioJson.put(String.valueOf(key), EEC.get(key));
            }

            // 4G (LTE)
            for (Integer key : LRPC.keySet()) {
                lteRsrpJson.put(String.valueOf(key), LRPC.get(key));
            }
            for (Integer key : LRQC.keySet()) {
                lteRsrqJson.put(String.valueOf(key), LRQC.get(key));
            }
            for (Integer key : LSC.keySet()) {
                lteRssnrJson.put(String.valueOf(key), LSC.get(key));
            }
            for (Integer key : LCC.keySet()) {
                lteCqiJson.put(String.valueOf(key), LCC.get(key));
            }

            // Put to json
            if (inclLocation) result.put("Location", PassiveLocationHelper.locationToJson(lastLocation));
            // Timestamps are written even when inclLocation is false.
            result.put("startTimestamp", startTimestamp);
            result.put("finishTimestamp", finishTimestamp);

            // Empty lists are omitted, so a reader must treat a missing key as no readings of that
            // kind.
            if (signalStrengthJson.length() > 0)
                result.put("signalStrengthList", signalStrengthJson);
            if (networkJson.length() > 0)
                result.put("NetworkList", networkJson);
            if (gsmRssiJson.length() > 0)
                result.put("GSM_RSSIList", gsmRssiJson);
            if (gsmBerJson.length() > 0)
                result.put("GSM_BERList", gsmBerJson);
            if (cdmaDbmJson.length() > 0)
                result.put("CDMA_dBmList", cdmaDbmJson);
            if (cdmaEcioJson.length() > 0)
                result.put("CDMA_ECIOList", cdmaEcioJson);
            if (evdoDbmJson.length() > 0)
                result.put("EVDO_dBmList", evdoDbmJson);
            if (evdoEcioJson.length() > 0)
                result.put("EVDO_ECIOList", evdoEcioJson);
            if (lteRsrpJson.length() > 0)
                result.put("LTE_RSRPList", lteRsrpJson);
            if (lteRsrqJson.length() > 0)
                result.put("LTE_RSRQList", lteRsrqJson);
            if (lteRssnrJson.length() > 0)
                result.put("LTE_RSSNRList", lteRssnrJson);
            if (lteCqiJson.length() > 0)
                result.put("LTE_CQIList", lteCqiJson);

        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            result = null;
        }

        // Both timestamps go back to -1 even when building failed, which opens a new window. The
        // count maps are not cleared, so the next report still includes these counts unless reset
        // runs.
        startTimestamp = -1;
        finishTimestamp = -1;
        return result;
    }

    @Override
    public boolean hasData() {

        // True only when at least one map holds an entry and a location has been received. Any
        // single non-empty map is enough.
        if (signalStrengthByTime == null || signalStrengthByTime.isEmpty()) {
            if (networkCounts == null || networkCounts.isEmpty()) {
                if (gsmRssiCounts == null || gsmRssiCounts.isEmpty()) {
                    if (gsmBerCounts == null || gsmBerCounts.isEmpty()) {
                        if (cdmaDbmCounts == null || cdmaDbmCounts.isEmpty()) {
                            if (cdmaEcioCounts == null || cdmaEcioCounts.isEmpty()) {
                                if (evdoDbmCounts == null || evdoDbmCounts.isEmpty()) {
                                    if (evdoEcioCounts == null || evdoEcioCounts.isEmpty()) {
                                        if (lteRsrpCounts == null || lteRsrpCounts.isEmpty()) {
                                            if (lteRsrqCounts == null || lteRsrqCounts.isEmpty()) {
                                                if (lteRssnrCounts == null || lteRssnrCounts.isEmpty()) {
                                                    if (lteCqiCounts == null || lteCqiCounts.isEmpty()) {
                                                        return false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // onLocation sets lastLocation before its sample is processed, so for a short time a
        // location can exist while every map is still empty.
        return lastLocation != null;
    }

    @Override
    public void release() {

    }

    @Override
    public void onLocation(Location location) {
        // Starts the worker on the first update, and again after stop has quit it and it has
        // terminated.
        if (workerThread == null || (workerThread.getState() == Thread.State.TERMINATED)) {
            workerThread = new HandlerThread("SignalStrength");
            workerThread.start();
        }
        // Copied so later changes by the caller do not alter the stored location.
        lastLocation = new Location(location);
        // Posting to the worker's looper moves sampling off the caller's thread. Samples then run
        // one at a time in arrival order, each synchronized on the module like reset and the
        // JSON builders, so no map is changed while one is read or cleared.
        Handler handler = new Handler(workerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SignalStrengthModule.this) {
                    try {
                        try {
                            if (PassiveThread.currentState.signalStrengthStr != null) {
                                // Keyed by the current millisecond, so two samples in the same
                                // millisecond keep only the later string.
                                signalStrengthByTime.put(System.currentTimeMillis(), PassiveThread.currentState.signalStrengthStr);
                            }

                            // placeholder readings (99 for GSM, -120 dBm and -160 Ec/Io for CDMA/EVDO) count as no value
                            gsmRssi = PassiveThread.currentState.gsmRssi == 99 ? Integer.MAX_VALUE : PassiveThread.currentState.gsmRssi;
                            gsmBer = PassiveThread.currentState.gsmBer == 99 ? Integer.MAX_VALUE : PassiveThread.currentState.gsmBer;
                            cdmaDbm = PassiveThread.currentState.cdmaDbm == -120 ? Integer.MAX_VALUE : PassiveThread.currentState.cdmaDbm;
                            cdmaEcio = PassiveThread.currentState.cdmaEcio == -160 ? Integer.MAX_VALUE : PassiveThread.currentState.cdmaEcio;
                            evdoDbm = PassiveThread.currentState.evdoDbm == -120 ? Integer.MAX_VALUE : PassiveThread.currentState.evdoDbm;
                            evdoEcio = PassiveThread.currentState.evdoEcio == -160 ? Integer.MAX_VALUE : PassiveThread.currentState.evdoEcio;
                        } catch (Exception e) {
                            // A failure part way through leaves the remaining cell readings at their
                            // previous values. Processing carries on with the LTE block.
                            SdkLogger.logThrowable(e);
                            SdkLogger.logCrashlytics(e, context);
                        }

                        try {
                            // LTE readings are taken as they are, with no placeholder mapping. Only
                            // Integer.MAX_VALUE is treated as absent below.
                            lteRsrp = PassiveThread.currentState.lteRsrp;
                            lteRsrq = PassiveThread.currentState.lteRsrq;
                            lteRssnr = PassiveThread.currentState.lteRssnr;
                            lteCqi = PassiveThread.currentState.lteCqi;
                        } catch (Exception e) {
                            // Logged only, without logCrashlytics, unlike the block above.
                            SdkLogger.logThrowable(e);
                        }

                        // Only the first sample of a window sets the start.
                        if (startTimestamp == -1) {
                            startTimestamp = System.currentTimeMillis();
                        }

                        // Networks are counted by the CommonUtils.sha256 result of their id, not by
                        // the id itself.
                        String networkName = CommonUtils.sha256(PassiveThread.currentState.networkOperator);

                        // One count per network per update. For example, three updates on the same
                        // network give that hash a count of 3.
                        if (SignalStrengthModule.this.networkCounts.containsKey(networkName)) {
                            SignalStrengthModule.this.networkCounts.put(networkName, SignalStrengthModule.this.networkCounts.get(networkName) + 1);
                        } else {
                            SignalStrengthModule.this.networkCounts.put(networkName, 1);
                        }

                        // WiFi is counted in addition to the cell network, so one update can add to
                        // two entries. Two updates while on WiFi give the network hash 2 and "WIFI" 2.
                        if (CommonUtils.isWifiConnected(context)) {
                            if (SignalStrengthModule.this.networkCounts.containsKey("WIFI")) {
                                SignalStrengthModule.this.networkCounts.put("WIFI", SignalStrengthModule.this.networkCounts.get("WIFI") + 1);
                            } else {
                                SignalStrengthModule.this.networkCounts.put("WIFI", 1);
                            }
                        }

                        // 2G (GSM)
                        if (gsmRssi != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.gsmRssiCounts.containsKey(gsmRssi)) {
                                SignalStrengthModule.this.gsmRssiCounts.put(gsmRssi, SignalStrengthModule.this.gsmRssiCounts.get(gsmRssi) + 1);
                            } else {
                                SignalStrengthModule.this.gsmRssiCounts.put(gsmRssi, 1);
                            }
                        }
                        if (gsmBer != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.gsmBerCounts.containsKey(gsmBer)) {
                                SignalStrengthModule.this.gsmBerCounts.put(gsmBer, SignalStrengthModule.this.gsmBerCounts.get(gsmBer) + 1);
                            } else {
                                SignalStrengthModule.this.gsmBerCounts.put(gsmBer, 1);
                            }
                        }
                        // 2G/3G (CDMA)
                        if (cdmaDbm != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.cdmaDbmCounts.containsKey(cdmaDbm)) {
                                SignalStrengthModule.this.cdmaDbmCounts.put(cdmaDbm, SignalStrengthModule.this.cdmaDbmCounts.get(cdmaDbm) + 1);
                            } else {
                                SignalStrengthModule.this.cdmaDbmCounts.put(cdmaDbm, 1);
                            }
                        }
                        if (cdmaEcio != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.cdmaEcioCounts.containsKey(cdmaEcio)) {
                                SignalStrengthModule.this.cdmaEcioCounts.put(cdmaEcio, SignalStrengthModule.this.cdmaEcioCounts.get(cdmaEcio) + 1);
                            } else {
                                SignalStrengthModule.this.cdmaEcioCounts.put(cdmaEcio, 1);
                            }
                        }
                        if (evdoDbm != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.evdoDbmCounts.containsKey(evdoDbm)) {
                                SignalStrengthModule.this.evdoDbmCounts.put(evdoDbm, SignalStrengthModule.this.evdoDbmCounts.get(evdoDbm) + 1);
                            } else {
                                SignalStrengthModule.this.evdoDbmCounts.put(evdoDbm, 1);
                            }
                        }
                        if (evdoEcio != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.evdoEcioCounts.containsKey(evdoEcio)) {
                                SignalStrengthModule.this.evdoEcioCounts.put(evdoEcio, SignalStrengthModule.this.evdoEcioCounts.get(evdoEcio) + 1);
                            } else {
                                SignalStrengthModule.this.evdoEcioCounts.put(evdoEcio, 1);
                            }
                        }
                        // 4G (LTE)
                        if (lteRsrp != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.lteRsrpCounts.containsKey(lteRsrp)) {
                                SignalStrengthModule.this.lteRsrpCounts.put(lteRsrp, SignalStrengthModule.this.lteRsrpCounts.get(lteRsrp) + 1);
                            } else {
                                SignalStrengthModule.this.lteRsrpCounts.put(lteRsrp, 1);
                            }
                        }
                        if (lteRsrq != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.lteRsrqCounts.containsKey(lteRsrq)) {
                                SignalStrengthModule.this.lteRsrqCounts.put(lteRsrq, SignalStrengthModule.this.lteRsrqCounts.get(lteRsrq) + 1);
                            } else {
                                SignalStrengthModule.this.lteRsrqCounts.put(lteRsrq, 1);
                            }
                        }
                        if (lteRssnr != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.lteRssnrCounts.containsKey(lteRssnr)) {
                                SignalStrengthModule.this.lteRssnrCounts.put(lteRssnr, SignalStrengthModule.this.lteRssnrCounts.get(lteRssnr) + 1);
                            } else {
                                SignalStrengthModule.this.lteRssnrCounts.put(lteRssnr, 1);
                            }
                        }
                        if (lteCqi != Integer.MAX_VALUE) {
                            // if there is already a count in the map for this key, then increment that value, otherwise put a new entry with value 1
                            if (SignalStrengthModule.this.lteCqiCounts.containsKey(lteCqi)) {
                                SignalStrengthModule.this.lteCqiCounts.put(lteCqi, SignalStrengthModule.this.lteCqiCounts.get(lteCqi) + 1);
                            } else {
                                SignalStrengthModule.this.lteCqiCounts.put(lteCqi, 1);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure stops the rest of this sample's counting, but counts already
                        // added stay.
                        SdkLogger.logThrowable(e);
                        SdkLogger.logCrashlytics(e, context);
                    }
                }
            }
        });
    }

    @Override
    public Object getResultByType(int type) {
        // Only type 0 is handled. It returns the JSON text, or null if building failed; any other
        // type gives null.
        if (type == 0) {
            return toJsonString();
        }
        return null;
    }

    @Override
    public String getName() {
        return "SignalStrength";
    }
}
