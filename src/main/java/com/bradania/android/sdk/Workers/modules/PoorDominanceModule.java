/*
 * Counts how often the serving cell is surrounded by several LTE or WCDMA cells that are stronger
 * than, or within 5 dBm of, its own signal, and sorts each location fix into one of five levels
 * per technology. Each onLocation call copies the fix and posts one sample to a background
 * HandlerThread. That sample reads the shared cell list in PassiveThread.currentState and bumps at
 * most one LTE and one WCDMA counter. getJsonResult and getResultByType turn the counters,
 * timestamps and last location into JSON, writing only non-zero levels. reset zeroes counters and
 * timestamps, and stop quits the thread, which a later onLocation starts again.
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

import java.util.List;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.util.SdkLogger;

public class PoorDominanceModule implements WorkerModule {

    /**
     * -1 marks "not set". Both are volatile because startTimestamp is written on the worker thread
     * but read and cleared on the caller's thread.
     */
    private volatile long startTimestamp = -1, finishTimestamp = -1;
    private HandlerThread handlerThread;
    private Context context;

    /**
     * Levels 1 to 4 count samples with exactly 3, 4, 5 or 6 strong cells of that technology, and
     * level 5 counts samples with more than 6.
     */
    private int wcdmaDominance1, wcdmaDominance2, wcdmaDominance3, wcdmaDominance4, wcdmaDominance5,
            lteDominance1, lteDominance2, lteDominance3, lteDominance4, lteDominance5;

    /**
     * Holds a copy of the latest fix. It stays null until the first onLocation, which keeps
     * hasData false.
     */
    private Location location = null;

    public PoorDominanceModule(Context context) {
        this.context = context.getApplicationContext();

        // Begins in the same state reset restores: -1 timestamps and zero counters.
        reset();
    }

    @Override
    public void stop() {
        SdkLogger.logMessage("PoorDominanceModule::stop()");
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // release is empty, so stop only ends the worker thread. Counters, timestamps and location
        // survive until reset, while samples still queued on the looper are dropped by quit.
        release();
    }

    @Override
    public void reset() {
        SdkLogger.logMessage("PoorDominanceModule::reset()");

        startTimestamp = -1;
        finishTimestamp = -1;

        wcdmaDominance1 = 0;
        wcdmaDominance2 = 0;
        wcdmaDominance3 = 0;
        wcdmaDominance4 = 0;
        wcdmaDominance5 = 0;

        lteDominance1 = 0;
        lteDominance2 = 0;
        lteDominance3 = 0;
        lteDominance4 = 0;
        lteDominance5 = 0;
    }

    @Override
    public Location getLocation() {
        return location;
    }


    @Override
    public JSONObject getJsonResult(boolean useLocation) {
        SdkLogger.logMessage("PoorDominanceModule::getJsonResult()");

        JSONObject jsonObject = new JSONObject();
        // With no counts or no location this returns null before touching the timestamps, so
        // startTimestamp keeps the time of the first sample not yet reported.
        if (!hasData()) {
            SdkLogger.logMessage("PoorDominanceModule::getJsonResult: INVALID result");
            return null;
        }
        // finishTimestamp is the time of the report, not the time of the last sample.
        finishTimestamp = System.currentTimeMillis();
        try {
            if (useLocation) {
                jsonObject.put("Location", PassiveLocationHelper.locationToJson(location));
            }
            jsonObject.put("startTimestamp", startTimestamp);
            jsonObject.put("finishTimestamp", finishTimestamp);

            // Zero levels are left out, so a reader must treat a missing key as 0.
            if (wcdmaDominance1 != 0) {
            jsonObject.put("_3gB_Dom_lvl1", wcdmaDominance1);
        }
            if (wcdmaDominance2 != 0) {
            jsonObject.put("_3gB_Dom_lvl2", wcdmaDominance2);
        }
            if (wcdmaDominance3 != 0) {
            jsonObject.put("_3gB_Dom_lvl3", wcdmaDominance3);
        }
            if (wcdmaDominance4 != 0) {
            jsonObject.put("_3gB_Dom_lvl4", wcdmaDominance4);
        }
            if (wcdmaDominance5 != 0) {
            jsonObject.put("_3gB_Dom_lvl5", wcdmaDominance5);
        }

            if (lteDominance1 != 0) {
            jsonObject.put("LteB_Dom_lvl1", lteDominance1);
        }
            if (lteDominance2 != 0) {
            jsonObject.put("LteB_Dom_lvl2", lteDominance2);
        }
            if (lteDominance3 != 0) {
            jsonObject.put("LteB_Dom_lvl3", lteDominance3);
        }
            if (lteDominance4 != 0) {
            jsonObject.put("LteB_Dom_lvl4", lteDominance4);
        }
            if (lteDominance5 != 0) {
            jsonObject.put("LteB_Dom_lvl5", lteDominance5);
        }


        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            jsonObject = null;
        }

        // Only the timestamps are cleared here. The level counters keep growing until reset runs.
        startTimestamp = -1;
        finishTimestamp = -1;

        return jsonObject;
    }


    @Override
    public boolean hasData() {
        // No counter is ever decremented, so the sum is positive only once some sample reached
        // level 1 or higher.
        return (wcdmaDominance1+wcdmaDominance2+wcdmaDominance3+
                wcdmaDominance4+wcdmaDominance5+lteDominance1+lteDominance2+lteDominance3+
                lteDominance4+lteDominance5 > 0 && location != null);
    }

    @Override
    public void release() { }

    @Override
    public Object getResultByType(int type) {
        // type 0: result as a JSON string
        if (type == 0) {
            return toJsonString();
        }
        return null;
    }
    /**
     * Unlike getJsonResult, this neither checks hasData nor sets or clears timestamps. Location
     * is always written, and a failed put yields null without logging.
     */
    private String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Location", PassiveLocationHelper.locationToJson(location));
            jsonObject.put("startTimestamp", startTimestamp);
            jsonObject.put("finishTimestamp", finishTimestamp);

            if (wcdmaDominance1 != 0) {
                jsonObject.put("_3gB_Dom_lvl1", wcdmaDominance1);
            }
            if (wcdmaDominance2 != 0) {
                jsonObject.put("_3gB_Dom_lvl2", wcdmaDominance2);
            }
            if (wcdmaDominance3 != 0) {
                jsonObject.put("_3gB_Dom_lvl3", wcdmaDominance3);
            }
            if (wcdmaDominance4 != 0) {
                jsonObject.put("_3gB_Dom_lvl4", wcdmaDominance4);
            }
            if (wcdmaDominance5 != 0) {
                jsonObject.put("_3gB_Dom_lvl5", wcdmaDominance5);
            }

            if (lteDominance1 != 0) {
                jsonObject.put("LteB_Dom_lvl1", lteDominance1);
            }
            if (lteDominance2 != 0) {
                jsonObject.put("LteB_Dom_lvl2", lteDominance2);
            }
            if (lteDominance3 != 0) {
                jsonObject.put("LteB_Dom_lvl3", lteDominance3);
            }
            if (lteDominance4 != 0) {
                jsonObject.put("LteB_Dom_lvl4", lteDominance4);
            }
            if (lteDominance5 != 0) {
                jsonObject.put("LteB_Dom_lvl5", lteDominance5);
            }
        } catch (Exception e) {
            jsonObject = null;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }

    @Override
    public void onLocation(Location location) {
        // The worker thread is started on first use and started again once stop has quit it and
        // it has terminated.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("PoorDominance");
            handlerThread.start();
        }
        // The fix is copied, so the stored location is not the caller's object.
        this.location = new Location(location);
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first sample after the timestamps are cleared sets the start time,
                    // and getJsonResult clears it again after each report.
                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        SdkLogger.logMessage("@ PoorDominanceModule:: Build.VERSION.SDK_INT < 17 API");
                        return;
                    }

                    // From API 26 on, samples are skipped while mobile data is off, as recorded in
                    // the shared PassiveThread state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!PassiveThread.currentState.dataEnabled) {
                            SdkLogger.logMessage("! PoorDominanceModule:: isDataEnabled() == false");
                            return;
                        }
                    }

                    List<CellInfo> cellInfoList = PassiveThread.currentState.cellInfoList;
                    if (cellInfoList == null || cellInfoList.isEmpty()) {
                        SdkLogger.logMessage("@ PoorDominanceModule:: cellInfoList.isEmpty()");
                        return;
                    }

                    // Integer.MAX_VALUE means "no usable registered cell". The loop stops at the
                    // first registered cell and takes its dBm only if that cell is LTE, or WCDMA
                    // on API 18 and later.
                    int maxDbmRegistered = Integer.MAX_VALUE;
                    for (CellInfo info : cellInfoList) {
                        if (info.isRegistered()) {
                            if (info instanceof CellInfoLte) {
                                maxDbmRegistered = ((CellInfoLte) info).getCellSignalStrength().getDbm();
                                break;
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (info instanceof CellInfoWcdma) {
                                    maxDbmRegistered = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
                                    break;
                                }
                            }
                            // Only the first registered cell is considered
                            break;
                        }
                    }
                    // Returns in three cases: no cell is registered, the first registered cell is
                    // of another type, or that cell reports Integer.MAX_VALUE itself. This also
                    // keeps the subtraction below from running on the sentinel.
                    if (maxDbmRegistered == Integer.MAX_VALUE) {
                        return;
                    }
                    // Example: a registered cell at -90 dBm gives a threshold of -95. Cells at
                    // -90, -92, -94 and -97 then count 3, because -97 is not above -95. The
                    // registered cell always passes its own threshold.
                    maxDbmRegistered -= 5;

                    int lteDominance = 0, wcdmaDominance = 0;
                    // Both technologies are compared against the one threshold taken from the
                    // registered cell, whatever that cell's type.
                    for (CellInfo info : cellInfoList) {
                        if (info instanceof CellInfoLte) {
                            if (((CellInfoLte) info).getCellSignalStrength().getDbm() > maxDbmRegistered) {
                                lteDominance++;
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (info instanceof CellInfoWcdma) {
                                    if (((CellInfoWcdma) info).getCellSignalStrength().getDbm() > maxDbmRegistered) {
                                        wcdmaDominance++;
                                    }
                                }
                            }

                        }
                    }

                    // Counts of 0 to 2 record nothing. In the example, a count of 3 grows only the
                    // level 1 counter.
                    if (wcdmaDominance == 3) {
                        wcdmaDominance1++;
                    }
                    if (wcdmaDominance == 4) {
                        wcdmaDominance2++;
                    }
                    if (wcdmaDominance == 5) {
                        wcdmaDominance3++;
                    }
                    if (wcdmaDominance == 6) {
                        wcdmaDominance4++;
                    }
                    if (wcdmaDominance > 6) {
                        wcdmaDominance5++;
                    }

                    if (lteDominance == 3) {
                        lteDominance1++;
                    }
                    if (lteDominance == 4) {
                        lteDominance2++;
                    }
                    if (lteDominance == 5) {
                        lteDominance3++;
                    }
                    if (lteDominance == 6) {
                        lteDominance4++;
                    }
                    if (lteDominance > 6) {
                        lteDominance5++;
                    }

                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    // Exceptions are logged and the sample is dropped, so the worker thread stays
                    // alive for later posts.
                    SdkLogger.logCrashlytics(e, context);
                }
            }
        });
    }

    @Override
    public String getName() {
        return "PoorDominance";
    }
}
