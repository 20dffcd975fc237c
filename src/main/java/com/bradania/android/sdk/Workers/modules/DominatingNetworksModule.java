/*
 * Counts, once per location fix, which access technology and which activity (idle, voice or data)
 * the device was in, and reports the counts as JSON. onLocation copies the fix and posts a task to
 * a private HandlerThread. That task reads data state, network type and call state from the shared
 * PassiveThread.currentState snapshot, checks the Wi-Fi link, and adds one to each counter whose
 * test matches. hasData and getJsonResult read the counters from the caller's thread. Counters
 * grow until reset(), while the timestamps are cleared after each report.
 */
package com.bradania.android.sdk.Workers.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import org.json.JSONObject;

public class DominatingNetworksModule implements WorkerModule {

    private Context context;
    /**
     * Copy of the latest fix. It is null until the first onLocation call, and hasData returns
     * false while it is null.
     */
    private Location location = null;
    /**
     * onLocation creates and starts this thread on first use, and again after stop() has let it
     * terminate.
     */
    private HandlerThread workerThread;

    /**
     * -1 means no usable sample since the last reset or report. Volatile makes the worker thread's
     * write to startTimestamp visible to the thread that calls getJsonResult.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    /**
     * Each group of three holds idle, voice and data sample counts for one technology. Every
     * posted task adds at most one to a counter.
     */
    private int gsmIdleCount;
    private int gsmVoiceCount;
    private int gsmDataCount;

    private int umts3gIdleCount;
    private int umts3gVoiceCount;
    private int umts3gDataCount;

    private int hspaIdleCount;
    private int hspaVoiceCount;
    private int hspaDataCount;

    private int hspaPlusIdleCount;
    private int hspaPlusVoiceCount;
    private int hspaPlusDataCount;

    private int lteIdleCount;
    private int lteVoiceCount;
    private int lteDataCount;

    private int nr5gIdleCount;
    private int nr5gVoiceCount;
    private int nr5gDataCount;

    /**
     * The Wi-Fi counters do not depend on the cellular network type. A sample taken while Wi-Fi is
     * connected can therefore also land in a cellular counter.
     */
    private int wifiIdleCount;
    private int wifiDataCount;

    /**
     * Keeps the application context, which the sampling task uses for the Wi-Fi check and for
     * crash reporting. reset() then sets the timestamps to -1 and zeroes every counter.
     */
    public DominatingNetworksModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /**
     * Builds the string returned by getResultByType(0). It does no hasData check, always writes
     * Location, and neither sets nor clears the timestamps. Outside a running report,
     * finishTimestamp therefore reads -1.
     */
    private String buildJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("Location", PassiveLocationHelper.locationToJson(location));
            object.put("startTimestamp", startTimestamp);
            object.put("finishTimestamp", finishTimestamp);

            // Counters still at 0 are omitted. With gsmIdleCount = 2 and lteDataCount = 5, the
            // object holds Location, both timestamps, access_netw_gsm_idle 2 and
            // access_netw_lte_data 5.
            if (gsmIdleCount != 0) {
                object.put("access_netw_gsm_idle", gsmIdleCount);
            }
            if (gsmVoiceCount != 0) {
                object.put("access_netw_gsm_voice", gsmVoiceCount);
            }
            if (gsmDataCount != 0) {
                object.put("access_netw_gsm_data", gsmDataCount);
            }
            if (umts3gIdleCount != 0) {
                object.put("access_netw_3g_idle", umts3gIdleCount);
            }
            if (umts3gVoiceCount != 0) {
                object.put("access_netw_3g_voice", umts3gVoiceCount);
            }
            if (umts3gDataCount != 0) {
                object.put("access_netw_3g_data", umts3gDataCount);
            }
            if (hspaIdleCount != 0) {
                object.put("access_netw_hspa_idle", hspaIdleCount);
            }
            if (hspaVoiceCount != 0) {
                object.put("access_netw_hspa_voice", hspaVoiceCount);
            }
            if (hspaDataCount != 0) {
                object.put("access_netw_hspa_data", hspaDataCount);
            }
            if (hspaPlusIdleCount != 0) {
                object.put("access_netw_hspap_idle", hspaPlusIdleCount);
            }
            if (hspaPlusVoiceCount != 0) {
                object.put("access_netw_hspap_voice", hspaPlusVoiceCount);
            }
            if (hspaPlusDataCount != 0) {
                object.put("access_netw_hspap_data", hspaPlusDataCount);
            }
            if (lteIdleCount != 0) {
                object.put("access_netw_lte_idle", lteIdleCount);
            }
            if (lteVoiceCount != 0) {
                object.put("access_netw_lte_voice", lteVoiceCount);
            }
            if (lteDataCount != 0) {
                object.put("access_netw_lte_data", lteDataCount);
            }
            if (wifiIdleCount != 0) {
                object.put("access_netw_wifi_idle", wifiIdleCount);
            }
            if (wifiDataCount != 0) {
                object.put("access_netw_wifi_data", wifiDataCount);
            }
            if (nr5gIdleCount != 0) {
                object.put("access_netw_5g_idle", nr5gIdleCount);
            }
            if (nr5gVoiceCount != 0) {
                object.put("access_netw_5g_voice", nr5gVoiceCount);
            }
            if (nr5gDataCount != 0) {
                object.put("access_netw_5g_data", nr5gDataCount);
            }
        } catch (Exception e) {
            // A failed put yields null rather than a partial object.
            object = null;
        }
        return object != null ? object.toString() : null;
    }

    @Override
    public void stop() {
        SdkLogger.logMessage("DominatingNetworksModule::stop()");
        // quit() drops tasks still queued, so fixes posted but not yet counted are lost. Counters
        // and location stay until reset().
        if (workerThread != null) {
            workerThread.quit();
        }
        release();
    }

    @Override
    public void reset() {
        SdkLogger.logMessage("DominatingNetworksModule::reset()");
        // Zeroes all twenty counters and clears both timestamps. The stored location and the
        // worker thread are left as they are.
        startTimestamp = -1;
        finishTimestamp = -1;

        gsmIdleCount = 0;
        gsmVoiceCount = 0;
        gsmDataCount = 0;

        umts3gIdleCount = 0;
        umts3gVoiceCount = 0;
        umts3gDataCount = 0;

        hspaIdleCount = 0;
        hspaVoiceCount = 0;
        hspaDataCount = 0;

        hspaPlusIdleCount = 0;
        hspaPlusVoiceCount = 0;
        hspaPlusDataCount = 0;

        lteIdleCount = 0;
        lteVoiceCount = 0;
        lteDataCount = 0;

        wifiIdleCount = 0;
        wifiDataCount = 0;

        nr5gIdleCount = 0;
        nr5gVoiceCount = 0;
        nr5gDataCount = 0;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public JSONObject getJsonResult(boolean withLocation) {
        SdkLogger.logMessage("DominatingNetworksModule::getJsonResult()");
        JSONObject object = new JSONObject();

        if (!hasData()) {
            SdkLogger.logMessage("DominatingNetworksModule::getJsonResult: INVALID result");
            return null;
        }

        finishTimestamp = System.currentTimeMillis();

        try {
            // With withLocation false the Location key is omitted, yet hasData has still required
            // a stored fix.
            if (withLocation) {
                object.put("Location", PassiveLocationHelper.locationToJson(location));
            }
            object.put("startTimestamp", startTimestamp);
            object.put("finishTimestamp", finishTimestamp);

            if (gsmIdleCount != 0) {
                object.put("access_netw_gsm_idle", gsmIdleCount);
            }
            if (gsmVoiceCount != 0) {
                object.put("access_netw_gsm_voice", gsmVoiceCount);
            }
            if (gsmDataCount != 0) {
                object.put("access_netw_gsm_data", gsmDataCount);
            }
            if (umts3gIdleCount != 0) {
                object.put("access_netw_3g_idle", umts3gIdleCount);
            }
            if (umts3gVoiceCount != 0) {
                object.put("access_netw_3g_voice", umts3gVoiceCount);
            }
            if (umts3gDataCount != 0) {
                object.put("access_netw_3g_data", umts3gDataCount);
            }
            if (hspaIdleCount != 0) {
                object.put("access_netw_hspa_idle", hspaIdleCount);
            }
            if (hspaVoiceCount != 0) {
                object.put("access_netw_hspa_voice", hspaVoiceCount);
            }
            if (hspaDataCount != 0) {
                object.put("access_netw_hspa_data", hspaDataCount);
            }
            if (hspaPlusIdleCount != 0) {
                object.put("access_netw_hspap_idle", hspaPlusIdleCount);
            }
            if (hspaPlusVoiceCount != 0) {
                object.put("access_netw_hspap_voice", hspaPlusVoiceCount);
            }
            if (hspaPlusDataCount != 0) {
                object.put("access_netw_hspap_data", hspaPlusDataCount);
            }
            if (lteIdleCount != 0) {
                object.put("access_netw_lte_idle", lteIdleCount);
            }
            if (lteVoiceCount != 0) {
                object.put("access_netw_lte_voice", lteVoiceCount);
            }
            if (lteDataCount != 0) {
                object.put("access_netw_lte_data", lteDataCount);
            }
            if (wifiIdleCount != 0) {
                object.put("access_netw_wifi_idle", wifiIdleCount);
            }
            if (wifiDataCount != 0) {
                object.put("access_netw_wifi_data", wifiDataCount);
            }
            if (nr5gIdleCount != 0) {
                object.put("access_netw_5g_idle", nr5gIdleCount);
            }
            if (nr5gVoiceCount != 0) {
                object.put("access_netw_5g_voice", nr5gVoiceCount);
            }
            if (nr5gDataCount != 0) {
                object.put("access_netw_5g_data", nr5gDataCount);
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            object = null;
        }

        // Counters are kept while the timestamps restart. Example: a report covers samples 1 to 4;
        // after 3 more samples, the next report carries all 7 counts, but its startTimestamp comes
        // from sample 5.
        startTimestamp = -1;
        finishTimestamp = -1;
        return object;
    }

    @Override
    public boolean hasData() {
        boolean result = false;
        // Sum of all twenty counters. With lteDataCount = 1 and a stored fix, hasData is true.
        // With every counter at 0, it is false whatever the location.
        int sum = gsmIdleCount + gsmVoiceCount + gsmDataCount
                + umts3gIdleCount + umts3gVoiceCount + umts3gDataCount
                + hspaIdleCount + hspaVoiceCount + hspaDataCount
                + hspaPlusIdleCount + hspaPlusVoiceCount + hspaPlusDataCount
                + lteIdleCount + lteVoiceCount + lteDataCount
                + nr5gIdleCount + nr5gVoiceCount + nr5gDataCount
                + wifiDataCount + wifiIdleCount;

        if (sum > 0 && location != null) {
            result = true;
        }
        return result;
    }

    @Override
    public String getName() {
        return "DominatingNetworks";
    }

    @Override
    public void onLocation(Location location) {
        // A thread that stop() has quit reaches TERMINATED, so a new one replaces it here.
        if (workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new HandlerThread("DominatingNetworks");
            workerThread.start();
        }
        // A copy is stored, so later changes to the caller's Location object do not reach this
        // module.
        this.location = new Location(location);
        // Each call binds a new Handler to the worker looper. Tasks run one at a time, in the
        // order they were posted.
        Handler workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // All three values are read when the task runs, not when the fix arrived.
                    int currentDS = PassiveThread.currentState.dataState;
                    int currentNT = PassiveThread.currentState.networkType;
                    int currentCS = PassiveThread.currentState.callState;

                    // Integer.MAX_VALUE marks an unavailable state
                    if (currentDS == Integer.MAX_VALUE || currentNT == Integer.MAX_VALUE || currentCS == Integer.MAX_VALUE) {
                        SdkLogger.logMessage("@ DominatingNetworksModule:: DS, NT, CS - UNAVAILABLE");
                        return;
                    }

                    // The first sample with all three values available sets the start time, even
                    // if it then matches no counter.
                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }

                    // Each technology uses the same three buckets. Idle is call idle with data not
                    // connected. Voice is call not idle with data not connected. Data is call idle
                    // with data connected. A call with data connected matches none of them and is
                    // not counted for that technology.
                    if (CommonUtils.is2G(currentNT) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        gsmIdleCount++;
                    }

                    if (CommonUtils.is2G(currentNT) && currentCS != TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        gsmVoiceCount++;
                    }

                    // Example: a 2G type with an idle call and DATA_CONNECTED adds one to
                    // gsmDataCount.
                    if (CommonUtils.is2G(currentNT) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS == TelephonyManager.DATA_CONNECTED) {
                        gsmDataCount++;
                    }

                    if (CommonUtils.is3G(currentNT) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        umts3gIdleCount++;
                    }

                    if (CommonUtils.is3G(currentNT) && currentCS != TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        umts3gVoiceCount++;
                    }

                    if (CommonUtils.is3G(currentNT) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS == TelephonyManager.DATA_CONNECTED) {
                        umts3gDataCount++;
                    }

                    if (CommonUtils.is5G(currentNT) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        nr5gIdleCount++;
                    }

                    if (CommonUtils.is5G(currentNT) && currentCS != TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        nr5gVoiceCount++;
                    }

                    if (CommonUtils.is5G(currentNT) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS == TelephonyManager.DATA_CONNECTED) {
                        nr5gDataCount++;
                    }

                    // HSPA, HSDPA and HSUPA share one group and are compared to the network type
                    // directly, separately from is3G. A type that both accept is counted in both
                    // groups.
                    if ((currentNT == TelephonyManager.NETWORK_TYPE_HSPA || currentNT == TelephonyManager.NETWORK_TYPE_HSDPA || currentNT == TelephonyManager.NETWORK_TYPE_HSUPA) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        hspaIdleCount++;
                    }

                    if ((currentNT == TelephonyManager.NETWORK_TYPE_HSPA || currentNT == TelephonyManager.NETWORK_TYPE_HSDPA || currentNT == TelephonyManager.NETWORK_TYPE_HSUPA) && currentCS != TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        hspaVoiceCount++;
                    }

                    if ((currentNT == TelephonyManager.NETWORK_TYPE_HSPA || currentNT == TelephonyManager.NETWORK_TYPE_HSDPA || currentNT == TelephonyManager.NETWORK_TYPE_HSUPA) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS == TelephonyManager.DATA_CONNECTED) {
                        hspaDataCount++;
                    }

                    // Only NETWORK_TYPE_HSPAP feeds this group.
                    if (currentNT == TelephonyManager.NETWORK_TYPE_HSPAP && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        hspaPlusIdleCount++;
                    }

                    if (currentNT == TelephonyManager.NETWORK_TYPE_HSPAP && currentCS != TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        hspaPlusVoiceCount++;
                    }

                    if (currentNT == TelephonyManager.NETWORK_TYPE_HSPAP && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS == TelephonyManager.DATA_CONNECTED) {
                        hspaPlusDataCount++;
                    }

                    // LTE is matched by its exact network type constant.
                    if (currentNT == TelephonyManager.NETWORK_TYPE_LTE && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        lteIdleCount++;
                    }

                    if (currentNT == TelephonyManager.NETWORK_TYPE_LTE && currentCS != TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        lteVoiceCount++;
                    }

                    if (currentNT == TelephonyManager.NETWORK_TYPE_LTE && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS == TelephonyManager.DATA_CONNECTED) {
                        lteDataCount++;
                    }


                    // isWifiConnected is called afresh for each Wi-Fi test. Example: LTE, an idle
                    // call, DATA_CONNECTED and Wi-Fi connected together add one to both
                    // lteDataCount and wifiDataCount.
                    if (CommonUtils.isWifiConnected(context) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS != TelephonyManager.DATA_CONNECTED) {
                        wifiIdleCount++;
                    }

                    // Wi-Fi data needs an idle call and a connected data state, the same pair as
                    // the cellular data buckets. There is no Wi-Fi voice bucket.
                    if (CommonUtils.isWifiConnected(context) && currentCS == TelephonyManager.CALL_STATE_IDLE && currentDS == TelephonyManager.DATA_CONNECTED) {
                        wifiDataCount++;
                    }
                } catch (Exception e) {
                    // Counters already raised in this task before the exception keep their new
                    // values.
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, context);
                }

            }
        });
    }

    @Override
    public Object getResultByType(int resultType) {
        // Only type 0 has a result; any other type returns null.
        if (resultType == 0) {
            return buildJson();
        }
        return null;
    }

    @Override
    public void release() {

    }
}
