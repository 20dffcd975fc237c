/*
 * Counts, over a window of samples, how often the mobile data connection was in each state and how
 * fast download and upload throughput was, in four bands each. Each onLocation stores a copy of
 * the location and posts one sample to a private handler thread. That sample reads
 * PassiveThread.currentState and the ThroughputCollectorHelper singleton and adds to at most one
 * counter per category. getJsonResult reports the non-zero counters with the window timestamps,
 * then clears only the timestamps, so the counters keep growing until reset(). getResultByType(0)
 * gives the same data as a string, always with the location.
 */
package com.bradania.android.sdk.Workers.modules;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.Helpers.ThroughputCollectorHelper;
import com.bradania.android.sdk.util.SdkLogger;

import org.json.JSONObject;

public class PacketTrafficAndQualityModule implements WorkerModule {

    private Location location = null;
    private Context context;

    private HandlerThread thread;

    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    /**
     * Incremented on the handler thread and read by hasData and the JSON builders; one sample adds
     * at most one to the five PS counters, one to the four DL counters and one to the four UL
     * counters.
     */
    private int psUnknownCount;
    private int psSuspendedCount;
    private int psDisconnectedCount;
    private int psConnectingCount;
    private int psConnectedCount;
    private int ulPoorCount;
    private int ulModerateCount;
    private int ulGoodCount;
    private int ulExcellentCount;
    private int dlPoorCount;
    private int dlModerateCount;
    private int dlGoodCount;
    private int dlExcellentCount;

    /**
     * Fetched from the helper's singleton again on every sample; only the sample code reads it.
     */
    private ThroughputCollectorHelper throughputCollector;

    public PacketTrafficAndQualityModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public void reset() {
        SdkLogger.logMessage("PacketTrafficAndQualityModule::reset()");

        startTimestamp = -1;
        finishTimestamp = -1;

        psUnknownCount = 0;
        psSuspendedCount = 0;
        psDisconnectedCount = 0;
        psConnectingCount = 0;
        psConnectedCount = 0;
        ulPoorCount = 0;
        ulModerateCount = 0;
        ulGoodCount = 0;
        ulExcellentCount = 0;
        dlPoorCount = 0;
        dlModerateCount = 0;
        dlGoodCount = 0;
        dlExcellentCount = 0;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void stop() {
        SdkLogger.logMessage("PacketTrafficAndQualityModule::stop()");

        if (thread != null) {
            thread.quit();
        }
        release();
    }

    @Override
    public void onLocation(Location loc) {
        // A quit HandlerThread ends in TERMINATED and takes no work, so a new one is started after
        // stop().
        if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new HandlerThread("PacketTrafficAndQuality");
            thread.start();
        }
        // Copied so later changes the caller makes to its object don't alter what this module
        // reports.
        this.location = new Location(loc);
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before the data-enabled test, so even a skipped sample opens the window.
                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }
                    // On API 26 and later, a sample taken with mobile data turned off counts
                    // nothing, neither its data state nor its throughput.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!PassiveThread.currentState.dataEnabled) {
                            SdkLogger.logMessage("! PacketTrafficAndQualityModule:: isDataEnabled() == false");
                            return;
                        }
                    }
                    int dataState = PassiveThread.currentState.dataState;

                    // Integer.MAX_VALUE is treated as no reading; a value that matches none of the
                    // five TelephonyManager constants also counts nowhere.
                    if (dataState != Integer.MAX_VALUE) {
                        if (dataState == TelephonyManager.DATA_CONNECTED)
                            psConnectedCount++;
                        if (dataState == TelephonyManager.DATA_CONNECTING)
                            psConnectingCount++;
                        if (dataState == TelephonyManager.DATA_DISCONNECTED)
                            psDisconnectedCount++;
                        if (dataState == TelephonyManager.DATA_SUSPENDED)
                            psSuspendedCount++;
                        if (dataState == TelephonyManager.DATA_UNKNOWN)
                            psUnknownCount++;
                    }

                    throughputCollector = ThroughputCollectorHelper.getInstance();

                    // The int cast drops any fraction, so a reading of 4.7 counts as Good and 0.9
                    // as Poor, and negative readings are skipped; the bands are 5 and up
                    // Excellent, 3–4 Good, 1–2 Moderate, 0 Poor.
                    int dlSpeed = (int) throughputCollector.getRxSpeed();
                    if (dlSpeed >= 0) {
                        if (dlSpeed >= 5)
                            dlExcellentCount++;
                        else if (dlSpeed >= 3)
                            dlGoodCount++;
                        else if (dlSpeed >= 1)
                            dlModerateCount++;
                        else
                            dlPoorCount++;
                    }

                    // Upload uses the same cast and the same bands as download.
                    int ulSpeed = (int) throughputCollector.getTxSpeed();
                    if (ulSpeed >= 0) {
                        if (ulSpeed >= 5)
                            ulExcellentCount++;
                        else if (ulSpeed >= 3)
                            ulGoodCount++;
                        else if (ulSpeed >= 1)
                            ulModerateCount++;
                        else
                            ulPoorCount++;
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e,context);
                }
            }
        });
    }

    @Override
    public boolean hasData() {
        // Any counter above zero plus a known location is enough; a single sample whose only
        // usable reading was a download speed of 2 already makes the module report.
        return this.dlExcellentCount
                + this.dlGoodCount
                + this.dlModerateCount
                + this.dlPoorCount
                + this.ulExcellentCount
                + this.ulGoodCount
                + this.ulModerateCount
                + this.ulPoorCount
                + this.psConnectedCount
                + this.psConnectingCount
                + this.psDisconnectedCount
                + this.psSuspendedCount
                + this.psUnknownCount > 0 && location != null;
    }

    @Override
    public JSONObject getJsonResult(boolean withLocation) {
        SdkLogger.logMessage("PacketTrafficAndQualityModule::getJsonResult()");

        JSONObject obj = new JSONObject();

        if (!hasData()) {
            SdkLogger.logMessage("PacketTrafficAndQualityModule::getJsonResult: INVALID result");
            return null;
        }
        // Stamped at reporting time, not at the last sample.
        finishTimestamp = System.currentTimeMillis();
        try {
            if (withLocation) obj.put("Location", PassiveLocationHelper.locationToJson(this.location));
            obj.put("startTimestamp", startTimestamp);
            obj.put("finishTimestamp", finishTimestamp);
            // Zero counters are left out, so a missing key means zero and a result rarely carries
            // all thirteen counter keys.
            if (dlExcellentCount != 0) {
                obj.put("DL_MIP_Excel", dlExcellentCount);
            }
            if (dlGoodCount != 0) {
                obj.put("DL_MIP_Good", dlGoodCount);
            }
            if (dlModerateCount != 0) {
                obj.put("DL_MIP_Mod", dlModerateCount);
            }
            if (dlPoorCount != 0) {
                obj.put("DL_MIP_Poor", dlPoorCount);
            }
            if (ulExcellentCount != 0) {
                obj.put("UL_MIP_Excel", ulExcellentCount);
            }
            if (ulGoodCount != 0) {
                obj.put("UL_MIP_Good", ulGoodCount);
            }
            if (ulModerateCount != 0) {
                obj.put("UL_MIP_Mod", ulModerateCount);
            }
            if (ulPoorCount != 0) {
                obj.put("UL_MIP_Poor", ulPoorCount);
            }
            if (psConnectedCount != 0) {
                obj.put("PS_Connected", psConnectedCount);
            }
            if (psConnectingCount != 0) {
                obj.put("PS_Connecting", psConnectingCount);
            }
            if (psDisconnectedCount != 0) {
                obj.put("PS_Disconnected", psDisconnectedCount);
            }
            if (psSuspendedCount != 0) {
                obj.put("PS_Suspended", psSuspendedCount);
            }
            if (psUnknownCount != 0) {
                obj.put("PS_Unknown", psUnknownCount);
            }

        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            obj = null;
        }

        // Only the timestamps go back to -1; the counters stay, so the next result adds new
        // samples onto these totals unless reset() runs in between.
        startTimestamp = -1;
        finishTimestamp = -1;

        return obj;
    }

    @Override
    public Object getResultByType(int type) {
        // Only type 0 is handled, as a JSON string; any other type returns null.
        switch (type) {
            case 0: //Json String
                return buildJson();
        }

        return null;
    }

    @Override
    public String getName() {
        return "PacketTrafficAndQuality";
    }

    @Override
    public void release() {
    }

    //region metrics
    private String buildJson() {
        // Mirrors getJsonResult, but it always adds the location, skips the hasData check and
        // leaves the timestamps as they are.
        JSONObject obj = new JSONObject();

        try {
            obj.put("Location", PassiveLocationHelper.locationToJson(this.location));
            obj.put("startTimestamp", startTimestamp);
            obj.put("finishTimestamp", finishTimestamp);
            if (dlExcellentCount != 0) {
                obj.put("DL_MIP_Excel", dlExcellentCount);
            }
            if (dlGoodCount != 0) {
                obj.put("DL_MIP_Good", dlGoodCount);
            }
            if (dlModerateCount != 0) {
                obj.put("DL_MIP_Mod", dlModerateCount);
            }
            if (dlPoorCount != 0) {
                obj.put("DL_MIP_Poor", dlPoorCount);
            }
            if (ulExcellentCount != 0) {
                obj.put("UL_MIP_Excel", ulExcellentCount);
            }
            if (ulGoodCount != 0) {
                obj.put("UL_MIP_Good", ulGoodCount);
            }
            if (ulModerateCount != 0) {
                obj.put("UL_MIP_Mod", ulModerateCount);
            }
            if (ulPoorCount != 0) {
                obj.put("UL_MIP_Poor", ulPoorCount);
            }
            if (psConnectedCount != 0) {
                obj.put("PS_Connected", psConnectedCount);
            }
            if (psConnectingCount != 0) {
                obj.put("PS_Connecting", psConnectingCount);
            }
            if (psDisconnectedCount != 0) {
                obj.put("PS_Disconnected", psDisconnectedCount);
            }
            if (psSuspendedCount != 0) {
                obj.put("PS_Suspended", psSuspendedCount);
            }
            if (psUnknownCount != 0) {
                obj.put("PS_Unknown", psUnknownCount);
            }

        } catch (Exception e) {
            // Any failure, including one from building the location JSON, gives null instead of a
            // partial string.
            obj = null;
        }
        return obj != null ? obj.toString() : null;
    }
    //endregion
}
