/*
 * Counts the phone's radio service state once per location fix and reports the counts as JSON.
 * Each onLocation call copies the fix and posts a task to a private HandlerThread. That task reads
 * the shared PassiveThread.currentState snapshot and adds one to a matching counter. getJsonResult
 * and buildJson read those counters from the caller's thread, and hasData holds back the report
 * until at least one count and one fix exist. Counters survive reports and only reset() zeroes
 * them.
 */
package com.bradania.android.sdk.Workers.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.util.SdkLogger;

import org.json.JSONObject;

public class CoverageModule implements  WorkerModule {
    private Context context;
    /**
     * Copy of the latest fix. It is null until the first onLocation call, and hasData returns
     * false while it is null.
     */
    private Location location = null;
    /**
     * onLocation creates and starts this thread on first use, and again once stop() has let it
     * terminate.
     */
    private HandlerThread workerThread;

    /**
     * -1 means no sample has been taken since the last reset or report. Volatile makes the worker
     * thread's write visible to the thread that calls getJsonResult.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    private int currentState;
    /**
     * Each of these counters holds a number of samples, one per posted task that saw that state,
     * rather than a duration.
     */
    private int outOfServiceCount;
    private int outOfServiceTime;
    private int inServiceTime;
    private int emergencyOnlyTime;
    private int powerOffTime;


    public CoverageModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /**
     * Builds the string returned by getResultByType(0). Unlike getJsonResult, it skips the hasData
     * check, always writes Location, and neither sets nor clears the timestamps. As a result
     * finishTimestamp reads -1 here unless a report is running.
     */
    private String buildJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("Location", PassiveLocationHelper.locationToJson(location));
            object.put("startTimestamp", startTimestamp);
            object.put("finishTimestamp", finishTimestamp);

            // A counter still at 0 is left out. With only inServiceTime = 3, the object holds
            // Location, both timestamps and in_serv_state_tim 3.
            if (outOfServiceCount != 0) {
                object.put("out_of_serv_state_num", outOfServiceCount);
            }
            if (outOfServiceTime != 0) {
                object.put("out_of_serv_state_tim", outOfServiceTime);
            }
            if (inServiceTime != 0) {
                object.put("in_serv_state_tim", inServiceTime);
            }
            if (emergencyOnlyTime != 0) {
                object.put("emerg_only_state_tim", emergencyOnlyTime);
            }
            if (powerOffTime != 0) {
                object.put("power_off_state_tim", powerOffTime);
            }
        } catch (Exception e) {
            object = null;
        }
        return object != null ? object.toString() : null;
    }

    @Override
    public void stop() {
        SdkLogger.logMessage("CoverageModule::stop()");
        // quit() drops tasks that are still queued, so samples posted but not yet run are lost.
        // Counters and location are kept.
        if (workerThread != null) {
            workerThread.quit();
        }
        release();
    }

    @Override
    public void reset() {
        SdkLogger.logMessage("CoverageModule::reset()");
        currentState = -1;

        startTimestamp = -1;
        finishTimestamp = -1;

        outOfServiceCount = 0;
        outOfServiceTime = 0;
        inServiceTime = 0;
        emergencyOnlyTime = 0;
        powerOffTime = 0;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public JSONObject getJsonResult(boolean withLocation) {
        SdkLogger.logMessage("CoverageModule::getJsonResult()");
        JSONObject object = new JSONObject();

        if (!hasData()) {
            SdkLogger.logMessage("CoverageModule::getJsonResult: INVALID result");
            return null;
        }

        finishTimestamp = System.currentTimeMillis();

        try {
            if (withLocation) {
                object.put("Location", PassiveLocationHelper.locationToJson(location));
            }
            object.put("startTimestamp", startTimestamp);
            object.put("finishTimestamp", finishTimestamp);

            if (outOfServiceCount != 0) {
                object.put("out_of_serv_state_num", outOfServiceCount);
            }
            if (outOfServiceTime != 0) {
                object.put("out_of_serv_state_tim", outOfServiceTime);
            }
            if (inServiceTime != 0) {
                object.put("in_serv_state_tim", inServiceTime);
            }
            if (emergencyOnlyTime != 0) {
                object.put("emerg_only_state_tim", emergencyOnlyTime);
            }
            if (powerOffTime != 0) {
                object.put("power_off_state_tim", powerOffTime);
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            object = null;
        }

        // Counters are not cleared here. The next report therefore sums every sample since
        // reset(), while its startTimestamp restarts at the next sample.
        startTimestamp = -1;
        finishTimestamp = -1;
        return object;
    }

    @Override
    public boolean hasData() {
        boolean result = false;
        // For example, inServiceTime = 2 with a stored fix gives true. Any count without a fix, or
        // all counts at zero, gives false.
        int sum = outOfServiceCount + outOfServiceTime + inServiceTime + emergencyOnlyTime + powerOffTime;
        if (sum > 0 && location != null) {
            result = true;
        }
        return result;
    }

    @Override
    public String getName() {
        return "Coverage";
    }

    @Override
    public void onLocation(Location location) {
        this.location = new Location(location);

        if (workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new HandlerThread("Coverage");
            workerThread.start();
        }

        // Each call binds a new Handler to the thread's looper. Posted tasks run later, one after
        // another, in the order they were posted.
        Handler workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The snapshot is read when the task runs, not when the fix arrived.
                    currentState = PassiveThread.currentState.serviceState;
                    // Integer.MAX_VALUE marks an unavailable state
                    if (currentState == Integer.MAX_VALUE) {
                        return;
                    }

                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }

                    // STATE_IN_SERVICE adds one to inServiceTime. A state outside these four
                    // counts nothing, but it has already set startTimestamp.
                    switch (currentState) {
                        case ServiceState.STATE_OUT_OF_SERVICE:
                            outOfServiceTime++;
                            break;
                        case ServiceState.STATE_EMERGENCY_ONLY:
                            emergencyOnlyTime++;
                            break;
                        case ServiceState.STATE_POWER_OFF:
                            powerOffTime++;
                            break;
                        case ServiceState.STATE_IN_SERVICE:
                            inServiceTime++;
                            break;
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, context);
                }

            }
        });
    }

    @Override
    public Object getResultByType(int resultType) {
        if (resultType == 0) {
            return buildJson();
        }
        return null;
    }

    @Override
    public void release() {

    }
}
