/*
 * Turns speed readings from the shared ThroughputCollectorHelper singleton into counts of samples
 * per whole-number speed. Each onLocation copies the location and posts a task to a background
 * thread. The task starts the collector, builds a histogram key from the current connection type
 * and refreshes the detail flag from the stored config. Then, holding the module lock, it bumps
 * the downlink, uplink and, when enabled, detail bins. getJsonResult and buildJson take the same
 * lock to serialize each non-empty bin map under "DL_" or "UL_" plus the key. stop quits the
 * thread and stops the collector; a later onLocation starts a new thread.
 */
package com.bradania.android.sdk.Workers.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.Helpers.ThroughputCollectorHelper;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.c.config.Config;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Keeps per-network-type histograms of downlink and uplink speed, plus optional detail histograms.
 * One sample is taken per onLocation call on a background HandlerThread. Histograms build up
 * across getJsonResult calls and are cleared only by reset.
 */
public class ThroughputModule implements WorkerModule {

    /**
     * Reassigned from the singleton on every sample and used only inside the posted task.
     */
    private ThroughputCollectorHelper radioStatsSampler;
    private Context context;
    /**
     * Loaded on the sampling thread while still null; once non-null it is not read again, so later
     * samples recompute the detail flag from that same object.
     */
    private Config config = null;
    /**
     * Defaults to true, so detail bins are filled until a config says otherwise; when the config
     * or its settings are missing, or loading throws, it keeps its last value.
     */
    private boolean detailSamplesEnabled = true;

    private HandlerThread handlerThread;
    /**
     * Scratch references to whichever bin map is being read or written; they carry no state
     * between calls. Each bin map goes from a truncated speed value to the number of samples in
     * it. A sample's recording, reset and the JSON builders are synchronized on the module, since
     * they share these and the histograms across the sampling and calling threads.
     */
    private HashMap<Integer, Integer> currentDlBins, currentUlBins;
    /**
     * Keyed by the connection type read at sample time, with "_NOACTIVE" appended when no active
     * test runs; a bin map is created only together with its first count.
     */
    private HashMap<String, HashMap<Integer, Integer>> dlHistograms;
    private HashMap<String, HashMap<Integer, Integer>> ulHistograms;
    /**
     * Same key scheme as the main histograms, but filled from every sample drained from the
     * collector rather than one reading per location.
     */
    private HashMap<Integer, Integer> currentDetailDlBins, currentDetailUlBins;
    private HashMap<String, HashMap<Integer, Integer>> detailDlHistograms;
    private HashMap<String, HashMap<Integer, Integer>> detailUlHistograms;

    /**
     * A copy of the latest location passed to onLocation; hasData requires it, and reset does not
     * clear it.
     */
    private Location lastLocation = null;
    /**
     * -1 means no sample since the last reset or emission; volatile because the sampling thread
     * sets startTimestamp while the calling thread clears both.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    public ThroughputModule(Context context) {
        // Stores the application context, not the one passed in; it is used later on the sampling
        // thread for config loading and error logging.
        this.context = context.getApplicationContext();
        // reset creates every map, so no method sees a null histogram.
        reset();
    }

    @Override
    public synchronized void reset() {
        SdkLogger.logMessage("ThroughputModule::reset()");
        currentDlBins = new HashMap<Integer, Integer>();
        currentUlBins = new HashMap<Integer, Integer>();
        dlHistograms = new HashMap<String, HashMap<Integer, Integer>>();
        ulHistograms = new HashMap<String, HashMap<Integer, Integer>>();
        currentDetailDlBins = new HashMap<Integer, Integer>();
        currentDetailUlBins = new HashMap<Integer, Integer>();
        detailDlHistograms = new HashMap<String, HashMap<Integer, Integer>>();
        detailUlHistograms = new HashMap<String, HashMap<Integer, Integer>>();
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public void stop() {
        SdkLogger.logMessage("ThroughputModule::stop()");
        // Quitting the looper drops posted samples that have not started yet.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // Each later sample calls startCollecting again, so the collector restarts with the next
        // onLocation.
        ThroughputCollectorHelper.getInstance().stopCollecting();
        release();
    }

    @Override
    public synchronized JSONObject getJsonResult(boolean includeLocation) {
        SdkLogger.logMessage("ThroughputModule::getJsonResult()");
        JSONObject json = new JSONObject();
        JSONObject dlJson;
        JSONObject ulJson;
        // Only the main histograms count here; detail bins alone, or data without a location, give
        // null and leave the timestamps untouched.
        if (!hasData()) {
            SdkLogger.logMessage("ThroughputModule::getJsonResult: INVALID result");
            return null;
        }

        // If no sample has run since the last emission, startTimestamp is still -1 and is emitted
        // as -1, since histograms persist across emissions.
        finishTimestamp = System.currentTimeMillis();

        try {
            if (includeLocation) {
                json.put("Location", PassiveLocationHelper.locationToJson(lastLocation));
            }
            json.put("startTimestamp", startTimestamp);
            json.put("finishTimestamp", finishTimestamp);
            // Example: bins {12: 3, 40: 1} under key "T_NOACTIVE" become "DL_T_NOACTIVE": {"12":
            // 3, "40": 1}; a key can appear both as a DL and a UL entry.
            for (String key : dlHistograms.keySet()) {
                currentDlBins = dlHistograms.get(key);
                if (!currentDlBins.isEmpty()) {
                    dlJson = new JSONObject();
                    for (Integer dlBin : currentDlBins.keySet()) {
                        dlJson.put(String.valueOf(dlBin), currentDlBins.get(dlBin));
                    }
                    // Rebuilds the object from its own text, so the stored entry is a new parse
                    // with the same contents.
                    dlJson = new JSONObject(dlJson.toString());
                    json.put("DL_" + key, dlJson);
                }
            }
            for (String key : ulHistograms.keySet()) {
                currentUlBins = ulHistograms.get(key);
                if (!currentUlBins.isEmpty()) {
                    ulJson = new JSONObject();
                    for (Integer ulBin : currentUlBins.keySet()) {
                        ulJson.put(String.valueOf(ulBin), currentUlBins.get(ulBin));
                    }
                    ulJson = new JSONObject(ulJson.toString());
                    json.put("UL_" + key, ulJson);
                }
            }
            
            // Detailed samples
            JSONObject detailedJson = new JSONObject();
            // Detail entries use the same prefixes but go into one nested object, which is added
            // only when at least one detail bin map is non-empty.
            for (String key : detailDlHistograms.keySet()) {
                currentDetailDlBins = detailDlHistograms.get(key);
                if (!currentDetailDlBins.isEmpty()) {
                    JSONObject detailDlJson = new JSONObject();
                    for (Integer dlBin : currentDetailDlBins.keySet()) {
                        detailDlJson.put(String.valueOf(dlBin), currentDetailDlBins.get(dlBin));
                    }
                    detailDlJson = new JSONObject(detailDlJson.toString());
                    detailedJson.put("DL_" + key, detailDlJson);
                }
            }
            for (String key : detailUlHistograms.keySet()) {
                currentDetailUlBins = detailUlHistograms.get(key);
                if (!currentDetailUlBins.isEmpty()) {
                    JSONObject detailUlJson = new JSONObject();
                    for (Integer ulBin : currentDetailUlBins.keySet()) {
                        detailUlJson.put(String.valueOf(ulBin), currentDetailUlBins.get(ulBin));
                    }
                    detailUlJson = new JSONObject(detailUlJson.toString());
                    detailedJson.put("UL_" + key, detailUlJson);
                }
            }
            
            if (detailedJson.length() > 0) {
                json.put("DetailedSamples", detailedJson);
            }

        } catch (Exception e) {
            // Any JSON error discards the whole result; the histograms stay, so the next call
            // serializes the same data plus new samples.
            SdkLogger.logThrowable(e);
            json = null;
        }

        // Only the timestamps are cleared, also after a failure. Histograms keep adding into the
        // next result until reset.
        this.startTimestamp = -1;
        this.finishTimestamp = -1;
        return json;
    }

    @Override
    public boolean hasData() {
        // Not synchronized; it checks only whether the maps are empty. It is true once a downlink
        // or uplink histogram exists and a location has arrived.
        return !(dlHistograms.isEmpty() && ulHistograms.isEmpty()) && lastLocation != null;
    }

    @Override
    public void onLocation(Location location) {
        // A thread quit by stop ends in TERMINATED, so the next location starts a fresh one.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("Throughput");
            handlerThread.start();
        }
        // The copy is made before posting, so lastLocation changes even if the posted sample later
        // fails.
        lastLocation = new Location(location);

        // A new Handler per call, but all share one looper, so samples run one at a time in
        // posting order.
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set on the first sample after a reset or an emitted result; getJsonResult
                    // sets it back to -1.
                    if (startTimestamp == -1) {
                        // Set outside the lock; only the sampling thread sets it, and
                        // getJsonResult and reset clear it.
                        startTimestamp = System.currentTimeMillis();
                    }

                    int throughput;
                    radioStatsSampler = ThroughputCollectorHelper.getInstance();
                    // Called on every sample. The collector is a shared singleton and is stopped
                    // only in stop.
                    radioStatsSampler.startCollecting();

                    SdkLogger.logMessage("ThroughputModule::IS_ACTIVE_TEST -> " + PassiveMeasurementsService.activeTestRunning);
                    // Read when the task runs, not when the location arrived, so the key reflects
                    // the connection at sample time.
                    String nt = PassiveThread.currentState.activeConnType;
                    if (!PassiveMeasurementsService.activeTestRunning) {
                        // Samples taken with and without an active test go into separate
                        // histograms.
                        nt += "_NOACTIVE";
                    }

                    try {
                        if (config == null) {
                            config = ProbePreferences.getInstance(context).getGeofenceConfig();
                        }
                        if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                            // Only a value of exactly 1 enables detail bins; any other value
                            // disables them.
                            detailSamplesEnabled = config.getSettings().getPassiveMeasurement().getSendThroughputDetailResults(context) == 1;
                        }
                    } catch (Exception e) {
                        // A config failure is logged and the sample still runs with the previous
                        // flag.
                        SdkLogger.logThrowable(e);
                        SdkLogger.logCrashlytics(e, context);
                    }

                    // The module lock keeps reset and the JSON builders from seeing a half-updated
                    // map or a scratch reference switched under them.
                    synchronized (ThroughputModule.this) {
                        // The cast truncates toward zero: 12.9 goes to bin 12 and -0.5 to bin 0,
                        // while -1 or lower is skipped.
                        throughput = (int) radioStatsSampler.getRxSpeed();
                        if (throughput >= 0) {
                            if (dlHistograms.containsKey(nt)) {
                                currentDlBins = dlHistograms.get(nt);
                            } else {
                                currentDlBins = new HashMap<Integer, Integer>();
                                dlHistograms.put(nt, currentDlBins);
                            }
                            // The first reading in a bin stores 1 and later ones add 1, so {12: 2}
                            // plus a reading of 12.4 gives {12: 3}.
                            if (!currentDlBins.containsKey(throughput)) {
                                currentDlBins.put(throughput, 1);
                            } else {
                                currentDlBins.put(throughput, currentDlBins.get(throughput) + 1);
                            }
                        }

                        throughput = (int) radioStatsSampler.getTxSpeed();
                        if (throughput >= 0) {
                            if (ulHistograms.containsKey(nt)) {
                                currentUlBins = ulHistograms.get(nt);
                            } else {
                                currentUlBins = new HashMap<Integer, Integer>();
                                ulHistograms.put(nt, currentUlBins);
                            }
                            if (!currentUlBins.containsKey(throughput)) {
                                currentUlBins.put(throughput, 1);
                            } else {
                                currentUlBins.put(throughput, currentUlBins.get(throughput) + 1);
                            }
                        }

                        if (detailSamplesEnabled) {
                            // Each drained value is truncated the same way, so one location can
                            // add many detail counts; when detail is off, this sample drains
                            // nothing.
                            for (Double sample : radioStatsSampler.drainRxSamples()) {
                                int v = sample.intValue();
                                if (detailDlHistograms.containsKey(nt)) currentDetailDlBins = detailDlHistograms.get(nt);
                                else { currentDetailDlBins = new HashMap<Integer, Integer>(); detailDlHistograms.put(nt, currentDetailDlBins); }
                                if (!currentDetailDlBins.containsKey(v)) currentDetailDlBins.put(v, 1);
                                else currentDetailDlBins.put(v, currentDetailDlBins.get(v) + 1);
                            }
                            for (Double sample : radioStatsSampler.drainTxSamples()) {
                                int v = sample.intValue();
                                if (detailUlHistograms.containsKey(nt)) currentDetailUlBins = detailUlHistograms.get(nt);
                                else { currentDetailUlBins = new HashMap<Integer, Integer>(); detailUlHistograms.put(nt, currentDetailUlBins); }
                                if (!currentDetailUlBins.containsKey(v)) currentDetailUlBins.put(v, 1);
                                else currentDetailUlBins.put(v, currentDetailUlBins.get(v) + 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, context);
                }
            }
        });
    }

    @Override
    public Object getResultByType(int type) {
        // Only type 0 is supported and it returns a String, not a JSONObject; any other type
        // returns null.
        if (type == 0) {
            return buildJson();
        } else {
            return null;
        }
    }

    /**
     * Serializes the same data as getJsonResult, but skips the hasData check and leaves the
     * timestamps alone. finishTimestamp is whatever the last emission left, or -1. The location is
     * always included, and the detail block uses the key DetailSamples. Returns null on failure.
     */
    private synchronized String buildJson() {
        String json = null;
        JSONObject dlJson, ulJson;

        JSONObject jsonO = new JSONObject();
        try {
            // Written even when no location has arrived yet.
            jsonO.put("Location", PassiveLocationHelper.locationToJson(lastLocation));
            jsonO.put("startTimestamp", startTimestamp);
            jsonO.put("finishTimestamp", finishTimestamp);
            for (String key : dlHistograms.keySet()) {
                currentDlBins = dlHistograms.get(key);
                if (!currentDlBins.isEmpty()) {
                    dlJson = new JSONObject();
                    for (Integer dlBin : currentDlBins.keySet()) {
                        dlJson.put(String.valueOf(dlBin), currentDlBins.get(dlBin));
                    }
                    dlJson = new JSONObject(dlJson.toString());
                    jsonO.put("DL_" + key, dlJson);
                }
            }
            for (String key : ulHistograms.keySet()) {
                currentUlBins = ulHistograms.get(key);
                if (!currentUlBins.isEmpty()) {
                    ulJson = new JSONObject();
                    for (Integer ulBin : currentUlBins.keySet()) {
                        ulJson.put(String.valueOf(ulBin), currentUlBins.get(ulBin));
                    }
                    ulJson = new JSONObject(ulJson.toString());
                    jsonO.put("UL_" + key, ulJson);
                }
            }
            
            // Detailed samples
            JSONObject detailedJson = new JSONObject();
            for (String key : detailDlHistograms.keySet()) {
                currentDetailDlBins = detailDlHistograms.get(key);
                if (!currentDetailDlBins.isEmpty()) {
                    JSONObject detailDlJson = new JSONObject();
                    for (Integer dlBin : currentDetailDlBins.keySet()) {
                        detailDlJson.put(String.valueOf(dlBin), currentDetailDlBins.get(dlBin));
                    }
                    detailDlJson = new JSONObject(detailDlJson.toString());
                    detailedJson.put("DL_" + key, detailDlJson);
                }
            }
            for (String key : detailUlHistograms.keySet()) {
                currentDetailUlBins = detailUlHistograms.get(key);
                if (!currentDetailUlBins.isEmpty()) {
                    JSONObject detailUlJson = new JSONObject();
                    for (Integer ulBin : currentDetailUlBins.keySet()) {
                        detailUlJson.put(String.valueOf(ulBin), currentDetailUlBins.get(ulBin));
                    }
                    detailUlJson = new JSONObject(detailUlJson.toString());
                    detailedJson.put("UL_" + key, detailUlJson);
                }
            }
            
            if (detailedJson.length() > 0) {
                jsonO.put("DetailSamples", detailedJson);
            }
        } catch (Exception ex) {
            // The exception is not logged; the caller only gets null.
            jsonO = null;
        }

        if (jsonO != null) {
            json = jsonO.toString();
        }
        return json;
    }

    @Override
    public String getName() {
        return "Throughput";
    }


    @Override
    public void release() {
        //do nothing
    }
}
