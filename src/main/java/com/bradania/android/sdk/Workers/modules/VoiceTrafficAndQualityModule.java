/*
 * Counts voice-call events from the phone state snapshot in PassiveThread.currentState, one
 * snapshot per onLocation. Each posted task first converts and stores the signal readings, then
 * skips the sample if network type or call state is missing. Otherwise it runs fixed steps in
 * order: stamping bad-signal times while off-hook, counting drops on idle, tracking runs of bad
 * samples, counting LTE camping, and splitting call time into incoming and outgoing. Last, it
 * counts finished calls from call-state transitions. The counters are plain ints written on the
 * sampling thread and read by getJsonResult and buildJson on the caller's thread without a lock.
 */
package com.bradania.android.sdk.Workers.modules;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Derives call counts, call durations, dropped calls and bad-quality samples from phone state
 * snapshots. One sample is taken per onLocation call on a background HandlerThread. Durations
 * count samples, not seconds. Counters build up until reset.
 */
public class VoiceTrafficAndQualityModule implements WorkerModule {

    /**
     * Static, so shared by every instance and not cleared by reset. pendingStates holds the
     * non-idle call states seen since the last idle. lastCallState starts at -1, so the first
     * sample always counts as a change.
     */
    private static Stack<Integer> pendingStates = new Stack<Integer>();
    /**
     * Set when a ringing sample is followed by an off-hook one, so the rest of that call adds to
     * mtcDuration; cleared at the next idle transition.
     */
    private static boolean callFlag = false;
    private static int lastCallState = -1;
    private Context context;

    private HandlerThread handlerThread;
    private Location lastLocation = null;
    /**
     * -1 means no valid sample since reset or the last emission; volatile because the sampling
     * thread sets them and the caller clears them.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;
    /**
     * Set to false at the start of every sample, so its terms in the signal tests below never
     * change their outcome.
     */
    private volatile boolean lteTech = false;
    /**
     * Integer.MAX_VALUE marks a missing reading; each signal test checks for it before comparing
     * with a threshold.
     */
    private volatile int lteRsrp = Integer.MAX_VALUE;
    private volatile int lteRsrq = Integer.MAX_VALUE;
    private volatile int networkType = Integer.MAX_VALUE;
    private volatile int gsmRssi = Integer.MAX_VALUE;
    private volatile int umtsRssi = Integer.MAX_VALUE;
    private int mobileTerminatedCount;
    private int mobileOriginatedCount;
    private int mtcDuration;
    private int mocDuration;
    private int volteAvailable;
    /**
     * Valid samples taken while the network type is LTE, whatever the call state.
     */
    private int campedLteTotal;
    private int cdrGsmCount;
    private int cdr3gCount;
    private int cdrLteCount;
    private int badMosGsmCount;
    private int badMos3gCount;
    private int badMosLteCount;
    /**
     * Consecutive off-hook samples judged bad; reset clears neither this nor the lastBad times.
     */
    private int badStreak = 0;
    /**
     * Time of the latest bad off-hook sample per technology, or -1 when there is none or it was
     * already counted as a drop.
     */
    private long lastBadGsmTime = -1;
    private long lastBad3gTime = -1;
    private long lastBadLteTime = -1;

    public VoiceTrafficAndQualityModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public void reset() {
        // Clears only counters, timestamps and signal readings; the static call tracking,
        // lastLocation, badStreak and the lastBad times carry over, so a call spanning a reset is
        // still counted when it ends.
        SdkLogger.logMessage("VoiceTrafficAndQualityModule::reset()");
        startTimestamp = -1;
        finishTimestamp = -1;
        badMosLteCount = 0;
        badMos3gCount = 0;
        badMosGsmCount = 0;
        cdrLteCount = 0;
        cdr3gCount = 0;
        campedLteTotal = 0;
        cdrGsmCount = 0;
        volteAvailable = 0;
        mocDuration = 0;
        mtcDuration = 0;
        mobileOriginatedCount = 0;
        mobileTerminatedCount = 0;
        lteRsrp = lteRsrq = networkType = gsmRssi = umtsRssi = Integer.MAX_VALUE;
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public void stop() {
        SdkLogger.logMessage("VoiceTrafficAndQualityModule::stop()");
        // Only quits the thread; samples posted but not yet run are dropped by the looper.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        release();
    }

    @Override
    public JSONObject getJsonResult(boolean includeLocation) {
        SdkLogger.logMessage("VoiceTrafficAndQualityModule::getJsonResult()");
        JSONObject json = new JSONObject();
        // With every counter at zero or no location, returns null and leaves the timestamps as
        // they are.
        if (!hasData()) {
            SdkLogger.logMessage("VoiceTrafficAndQualityModule::getJsonResult: INVALID result");
            return null;
        }

        finishTimestamp = System.currentTimeMillis();

        try {
            if (includeLocation) {
                json.put("Location", PassiveLocationHelper.locationToJson(lastLocation));
            }

            json.put("startTimestamp", startTimestamp);
            json.put("finishTimestamp", finishTimestamp);
            // Zero counters are left out, so a reader must treat a missing key as 0.
            if (mobileTerminatedCount != 0) {
                json.put("MTC_Num", mobileTerminatedCount);
            }
            if (mobileOriginatedCount != 0) {
                json.put("MOC_Num", mobileOriginatedCount);
            }
            if (mtcDuration != 0) {
                json.put("MTC_Dur", mtcDuration);
            }
            if (mocDuration != 0) {
                json.put("MOC_Dur", mocDuration);
            }
            if (volteAvailable != 0) {
                json.put("Volte_ava", volteAvailable);
            }
            if (campedLteTotal != 0) {
                json.put("Camped_lte_tot", campedLteTotal);
            }
            if (cdrGsmCount != 0) {
                json.put("CDr_Num_gsm", cdrGsmCount);
            }
            if (cdr3gCount != 0) {
                json.put("CDr_Num_3g", cdr3gCount);
            }
            if (cdrLteCount != 0) {
                json.put("CDr_Num_lte", cdrLteCount);
            }
            if (badMosGsmCount != 0) {
                json.put("BadMos_Num_gsm", badMosGsmCount);
            }
            if (badMos3gCount != 0) {
                json.put("BadMos_Num_3g", badMos3gCount);
            }
            if (badMosLteCount != 0) {
                json.put("BadMos_Num_Lte", badMosLteCount);
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            json = null;
        }

        // Only the timestamps are cleared, also after a failure. Counters keep adding into the
        // next result until reset.
        this.startTimestamp = -1;
        this.finishTimestamp = -1;

        return json;
    }

    @Override
    public boolean hasData() {
        // True once any counter has been incremented and a location has arrived.
        int sum = mobileTerminatedCount + mobileOriginatedCount
                + mtcDuration + mocDuration + volteAvailable + cdrGsmCount
                + campedLteTotal + cdr3gCount + cdrLteCount + badMosGsmCount
                + badMos3gCount + badMosLteCount;
        if(sum > 0 && lastLocation != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLocation(Location location) {
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("VoiceTrafficAndQuality");
            handlerThread.start();
        }
        // Copied before posting, so lastLocation updates even when the sample is later skipped.
        lastLocation = new Location(location);

        // All handlers share one looper, so samples run one at a time in posting order.
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                lteTech = false; // PhoneState holds no LTE status reading
                // Example: an ASU of 20 gives 20 * 2 - 113 = -73 dBm; 99 or MAX_VALUE gives
                // MAX_VALUE.
                int gsmAsu = PassiveThread.currentState.gsmRssi;
                // ASU to dBm; 99 means unknown
                gsmRssi = (gsmAsu == 99 || gsmAsu == Integer.MAX_VALUE) ? Integer.MAX_VALUE : gsmAsu * 2 - 113;
                // These readings are stored before the availability check below, so a skipped
                // sample still overwrites them.
                networkType = PassiveThread.currentState.networkType;
                // Cleared each sample so a WCDMA reading never outlives its cell, whereas lteRsrp
                // and lteRsrq keep their last values when no registered LTE cell is found.
                umtsRssi = Integer.MAX_VALUE; // read below from the registered WCDMA cell

                try {
                    int currentCallState = PassiveThread.currentState.callState;
                    int dataNetworkType = PassiveThread.currentState.networkType;
                    // A sample without network type or call state changes no counter, no call
                    // tracking and no start time.
                    if (dataNetworkType == Integer.MAX_VALUE || currentCallState == Integer.MAX_VALUE) {
                        SdkLogger.logMessage("@ VoiceTrafficAndQualityModule:: NT, CS - UNAVAILABLE");
                        return;
                    }

                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }

                    // The cell list is read only on Android 8.0 (API 26) and up; below that,
                    // lteRsrp, lteRsrq and umtsRssi stay MAX_VALUE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        List<CellInfo> cellInfos = PassiveThread.currentState.cellInfoList;
                        if (cellInfos != null && !cellInfos.isEmpty()) {
                            for (CellInfo ci : cellInfos) {
                                // With several registered cells of one kind, the last one in the
                                // list wins.
                                if (ci.isRegistered() && ci instanceof CellInfoLte) {
                                    lteRsrp = ((CellInfoLte) ci).getCellSignalStrength().getRsrp();
                                    lteRsrq = ((CellInfoLte) ci).getCellSignalStrength().getRsrq();
                                } else if (ci.isRegistered() && ci instanceof CellInfoWcdma) {
                                    umtsRssi = ((CellInfoWcdma) ci).getCellSignalStrength().getDbm();
                                }
                            }
                        }
                    }

                    // Drop thresholds: GSM below -101 dBm or a network type code above 4, WCDMA
                    // below -109 dBm, LTE RSRP below -120 or RSRQ below -18; each test that is met
                    // stamps the current time for its technology.
                    if (currentCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if ((gsmRssi != Integer.MAX_VALUE && networkType != Integer.MAX_VALUE)
                                && (gsmRssi < -101 || networkType > 4 || lteTech)) {
                            lastBadGsmTime = System.currentTimeMillis();
                        }
                        if (umtsRssi != Integer.MAX_VALUE && (umtsRssi < -109 || lteTech)) {
                            lastBad3gTime = System.currentTimeMillis();
                        }
                        if ((lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE)
                                && (lteRsrp < -120 || lteRsrq < -18 || lteTech)) {
                            lastBadLteTime = System.currentTimeMillis();
                        }
                    }
                    // A call ending within 5 s of bad signal counts as a dropped call
                    if (currentCallState == TelephonyManager.CALL_STATE_IDLE) {
                        // The lastBad times start at -1, so until a bad off-hook sample occurs the
                        // difference is far above 5000. A counted drop clears its time, so the
                        // later idle samples of the same window do not count it again.
                        if (System.currentTimeMillis() - lastBadGsmTime <= 5000) {
                            // Example: a bad GSM off-hook sample at time t and an idle sample at t
                            // + 3000 ms count one GSM drop; if the first idle sample comes at t +
                            // 6000 ms, none is counted.
                            cdrGsmCount++;
                            lastBadGsmTime = -1;
                        }
                        if (System.currentTimeMillis() - lastBad3gTime <= 5000) {
                            cdr3gCount++;
                            lastBad3gTime = -1;
                        }
                        if (System.currentTimeMillis() - lastBadLteTime <= 5000) {
                            cdrLteCount++;
                            lastBadLteTime = -1;
                        }
                    }

                    // These bounds are looser than the drop bounds: a GSM reading of -100 dBm
                    // counts as bad here but does not stamp lastBadGsmTime.
                    if (currentCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        boolean bad = false;
                        if ((gsmRssi != Integer.MAX_VALUE && networkType != Integer.MAX_VALUE)
                                && (gsmRssi < -98 || networkType > 4 || lteTech)) bad = true;
                        if (umtsRssi != Integer.MAX_VALUE && (umtsRssi < -107 || lteTech)) bad = true;
                        if ((lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE)
                                && (lteRsrp < -118 || lteRsrq < -18 || lteTech)) bad = true;
                        if (bad) badStreak++;
                        else badStreak = 0;

                        // Counting starts at the third consecutive bad sample and adds one per bad
                        // technology on each later bad sample, so four bad GSM samples in a row
                        // add 2 to badMosGsmCount.
                        if (badStreak >= 3) {
                            if ((gsmRssi != Integer.MAX_VALUE && networkType != Integer.MAX_VALUE)
                                    && (gsmRssi < -98 || networkType > 4 || lteTech)) badMosGsmCount++;
                            if (umtsRssi != Integer.MAX_VALUE && (umtsRssi < -107 || lteTech)) badMos3gCount++;
                            if ((lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE)
                                    && (lteRsrp < -118 || lteRsrq < -18 || lteTech)) badMosLteCount++;
                        }
                    } else {
                        // Any idle or ringing sample breaks the streak.
                        badStreak = 0;
                    }

                    if (dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE) campedLteTotal++;

                    // Ringing followed by off-hook marks an incoming call
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING &&
                        currentCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        callFlag = true;
                    }

                    if (currentCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (callFlag) mtcDuration++;
                        else mocDuration++;
                    }

                    // Only changes between samples are seen, so a call that starts and ends
                    // between two samples leaves no trace. Example: ringing, off-hook, idle pushes
                    // RINGING then OFFHOOK, and at idle pops OFFHOOK then RINGING, adding 1 to
                    // mobileTerminatedCount. Off-hook then idle adds 1 to mobileOriginatedCount,
                    // and ringing then idle adds nothing.
                    if (lastCallState != currentCallState) {
                        lastCallState = currentCallState;
                        if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                            if (!pendingStates.isEmpty() && pendingStates.pop() == TelephonyManager.CALL_STATE_OFFHOOK) {
                                if (!pendingStates.isEmpty() && pendingStates.pop() == TelephonyManager.CALL_STATE_RINGING) {
                                    mobileTerminatedCount++;
                                } else {
                                    mobileOriginatedCount++;
                                }
                            }
                            // Every idle transition ends the tracked call, whether or not a call
                            // was counted.
                            callFlag = false;
                            pendingStates.clear();
                        } else {
                            // The stack is static, so all instances share one call history.
                            pendingStates.push(lastCallState);
                        }
                    }
                } catch (Exception e) {
                    // Steps already applied in this sample stay applied, and the remaining ones
                    // are skipped.
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, context);
                }
            }
        });
    }

    @Override
    public Object getResultByType(int type) {
        // Only type 0 is supported and it returns a String; any other type returns null.
        if (type == 0) {
            return buildJson();
        } else {
            return null;
        }
    }

    /**
     * Same fields as getJsonResult, but skips the hasData check and leaves the timestamps alone.
     * The location is always included. Returns null on failure.
     */
    private String buildJson() {
        String json = null;
        JSONObject jsonO = new JSONObject();
        try {
            jsonO.put("Location", PassiveLocationHelper.locationToJson(lastLocation));

            jsonO.put("startTimestamp", startTimestamp);
            jsonO.put("finishTimestamp", finishTimestamp);
            if (mobileTerminatedCount != 0) {
                jsonO.put("MTC_Num", mobileTerminatedCount);
            }
            if (mobileOriginatedCount != 0) {
                jsonO.put("MOC_Num", mobileOriginatedCount);
            }
            if (mtcDuration != 0) {
                jsonO.put("MTC_Dur", mtcDuration);
            }
            if (mocDuration != 0) {
                jsonO.put("MOC_Dur", mocDuration);
            }
            if (volteAvailable != 0) {
                jsonO.put("Volte_ava", volteAvailable);
            }
            if (campedLteTotal != 0) {
                jsonO.put("Camped_lte_tot", campedLteTotal);
            }
            if (cdrGsmCount != 0) {
                jsonO.put("CDr_Num_gsm", cdrGsmCount);
            }
            if (cdr3gCount != 0) {
                jsonO.put("CDr_Num_3g", cdr3gCount);
            }
            if (cdrLteCount != 0) {
                jsonO.put("CDr_Num_lte", cdrLteCount);
            }
            if (badMosGsmCount != 0) {
                jsonO.put("BadMos_Num_gsm", badMosGsmCount);
            }
            if (badMos3gCount != 0) {
                jsonO.put("BadMos_Num_3g", badMos3gCount);
            }
            if (badMosLteCount != 0) {
                jsonO.put("BadMos_Num_Lte", badMosLteCount);
            }
        } catch (Exception e) {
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
        return "VoiceTrafficAndQuality";
    }


    @Override
    public void release() {
        //do nothing
    }
}
