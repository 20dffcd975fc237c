/*
 * Tracks which cells the device can hear while location updates arrive. Repeated sightings of the
 * same cell are merged into one CellRecord with a growing list of signal readings. Each onLocation
 * call stores a copy of the location and posts one sample to a private handler thread, where
 * collectCells reads the cell list in PassiveThread.currentState and updates the cells list.
 * getJsonResult and getResultByType(0) turn the collected list, the last location and the window
 * timestamps into JSON. getJsonResult then clears the timestamps but keeps the cells until reset()
 * is called, and stop() quits the handler thread.
 */
package com.bradania.android.sdk.Workers.modules;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;

import com.bradania.android.sdk.Helpers.PassiveLocationHelper;
import com.bradania.android.sdk.util.SdkLogger;
import com.bradania.android.sdk.cellinfo.CellRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NeighborVisibilityModule implements WorkerModule {

    /**
     * Replaced as a whole by reset(); written on the handler thread and read by the JSON builders.
     * Those, collectCells and reset are synchronized on the module, so a result is never built
     * while a sample changes the list.
     */
    private volatile List<CellRecord> cells;

    /**
     * Holds a copy of the location from the most recent onLocation call; results report this last
     * position, not the one each cell was seen at, and hasData stays false until one arrives.
     */
    private Location location = null;
    private Context context;

    /**
     * Created on the first onLocation call and created again once a thread quit by stop() has
     * terminated, so the module can resume sampling after being stopped.
     */
    private HandlerThread thread;
    /**
     * -1 marks a window with no sample yet; the first sample after construction, reset() or a
     * returned result sets the start, and finishTimestamp is only stamped while getJsonResult
     * builds its output.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    public NeighborVisibilityModule(Context context) {
        // Keeps the application context rather than the caller's, so the module holds no activity
        // or service; it is only used for crash logging.
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public synchronized void reset() {
        SdkLogger.logMessage("NeighborVisibilityModule::reset()");
        startTimestamp = -1;
        finishTimestamp = -1;

        // Both steps run under the module lock, so a running collectCells either finishes against
        // the old list or starts on the new one.
        if (cells != null) cells.clear();
        cells = new ArrayList<>();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void stop() {
        SdkLogger.logMessage("NeighborVisibilityModule::stop()");

        if (thread != null) {
            thread.quit();
        }
        release();
    }

    @Override
    public void onLocation(Location loc) {
        // A HandlerThread that has been quit ends in TERMINATED and its looper takes no new work,
        // so a fresh thread is started in that case.
        if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new HandlerThread("NeighborVisibility");
            thread.start();
        }
        // Copied so later changes the caller makes to its own object don't alter what this module
        // reports.
        this.location = new Location(loc);
        // Every Handler made here shares the one looper, so samples run one at a time in the order
        // the locations arrived.
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first sample of a window sets the start, so the window spans from
                    // the first sample to the result.
                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }
                    collectCells();
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e,context);
                }
            }
        });
    }

    @Override
    public boolean hasData() {
        // A result needs at least one kept cell and a location; with either missing, getJsonResult
        // returns null and leaves the timestamps untouched.
        return cells != null && !cells.isEmpty() && location != null;
    }

    @Override
    public synchronized JSONObject getJsonResult(boolean withLocation) {
        SdkLogger.logMessage("NeighborVisibilityModule::getJsonResult()");

        JSONObject obj = new JSONObject();
        JSONObject cell_list = new JSONObject();

        if (!hasData()) {
            SdkLogger.logMessage("NeighborVisibilityModule::getJsonResult: INVALID result");
            return null;
        }
        // The finish time is the moment of reporting, not of the last sample.
        finishTimestamp = System.currentTimeMillis();
        try {
            int id = 0;
            // Keys are positions "0", "1", … in list order, which is the order cells were first
            // seen since the last reset(); a key does not identify a cell across results.
            for (CellRecord rec : cells) {
                cell_list.put(String.valueOf(id++), rec.toJson());
            }
            if (withLocation) obj.put("Location", PassiveLocationHelper.locationToJson(this.location));
            obj.put("startTimestamp", startTimestamp);
            obj.put("finishTimestamp", finishTimestamp);
            obj.put("cellList", cell_list);
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            obj = null;
        }

        // Only the timestamps are cleared; the cells keep their records and readings, so the next
        // result includes them again unless reset() runs first.
        startTimestamp = -1;
        finishTimestamp = -1;

        return obj;
    }

    @Override
    public Object getResultByType(int type) {
        // Only type 0 is handled, giving the JSON as a string; any other type returns null.
        switch (type) {
            case 0: //Json String
                return toJsonString();
        }

        return null;
    }

    @Override
    public String getName() {
        return "NeighborVisibility";
    }

    @Override
    public void release() {
    }

    //region metrics
    private synchronized void collectCells() {

        try {
            // CellInfo and its GSM, LTE and CDMA subclasses exist from API 17, so older devices
            // record nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                SdkLogger.logMessage("@ NeighborVisibilityModule:: Build.VERSION.SDK_INT < 17 API");
                return;
            }

            // Reads the list last stored on PassiveThread.currentState rather than querying the
            // radio, so a sample reflects that state at the time the handler runs.
            List<CellInfo> cellInfolist = PassiveThread.currentState.cellInfoList;
            if (cellInfolist == null || cellInfolist.isEmpty()) {
                SdkLogger.logMessage("@ NeighborVisibilityModule:: cellInfoList.isEmpty()");
                return;
            }
            for (CellInfo info : cellInfolist) {
                // values are reset for every cell so that nothing leaks over from the previous one
                int mcc = Integer.MAX_VALUE;
                int mnc = Integer.MAX_VALUE;
                int lac = Integer.MAX_VALUE;
                int tac = Integer.MAX_VALUE;

                int cid = -1;
                int ch = Integer.MAX_VALUE;
                int dbm = Integer.MAX_VALUE;
                String type = "";

                String mccStr = null;
                String mncStr = null;

                // Each branch fills only what its technology exposes: GSM, WCDMA and TD-SCDMA give
                // a LAC, LTE and NR a TAC, and CDMA only a base station ID and signal; anything
                // left at Integer.MAX_VALUE or null counts as unknown below.
                if (info instanceof CellInfoGsm) {
                    CellIdentityGsm identityGsm = ((CellInfoGsm) info).getCellIdentity();
                    type = "Gsm";
                    cid = identityGsm.getCid();
                    lac = identityGsm.getLac();
                    // Channel getters exist from API 24; on older devices ch stays
                    // Integer.MAX_VALUE and is passed to CellRecord as such.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ch = identityGsm.getArfcn();
                    }
                    mcc = identityGsm.getMcc();
                    mnc = identityGsm.getMnc();
                    dbm = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
                } else if (info instanceof CellInfoLte) {
                    CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();
                    type = "Lte";
                    cid = identityLte.getCi();
                    tac = identityLte.getTac();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ch = identityLte.getEarfcn();
                    }
                    mcc = identityLte.getMcc();
                    mnc = identityLte.getMnc();
                    dbm = ((CellInfoLte) info).getCellSignalStrength().getDbm();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info instanceof CellInfoWcdma) {
                    CellIdentityWcdma identityWcdma = ((CellInfoWcdma) info).getCellIdentity();
                    type = "Wcdma";
                    cid = identityWcdma.getCid();
                    lac = identityWcdma.getLac();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ch = identityWcdma.getUarfcn();
                    }
                    mcc = identityWcdma.getMcc();
                    mnc = identityWcdma.getMnc();
                    dbm = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
                } else if (info instanceof CellInfoCdma) {
                    CellIdentityCdma identityCdma = ((CellInfoCdma) info).getCellIdentity();
                    type = "Cdma";
                    cid = identityCdma.getBasestationId();
                    dbm = ((CellInfoCdma) info).getCellSignalStrength().getDbm();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
                    CellIdentity cellIdentity = ((CellInfoNr) info).getCellIdentity();
                    // CellInfoNr returns the general CellIdentity type, so the cast is guarded; if
                    // it is not a CellIdentityNr, type stays empty and the cell is dropped below.
                    if(cellIdentity instanceof CellIdentityNr){
                        type = "Nr";
                        cid = ((CellIdentityNr) cellIdentity).getPci();
                        tac = ((CellIdentityNr) cellIdentity).getTac();
                        ch = ((CellIdentityNr) cellIdentity).getNrarfcn();
                        mccStr = ((CellIdentityNr) cellIdentity).getMccString();
                        mncStr = ((CellIdentityNr) cellIdentity).getMncString();
                        dbm = ((CellInfoNr) info).getCellSignalStrength().getDbm();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoTdscdma) {
                    CellIdentityTdscdma identityTdscdma = ((CellInfoTdscdma) info).getCellIdentity();
                    type = "Tdscdma";
                    cid = identityTdscdma.getCid();
                    lac = identityTdscdma.getLac();
                    ch = identityTdscdma.getUarfcn();
                    mccStr = identityTdscdma.getMccString();
                    mncStr = identityTdscdma.getMncString();
                    dbm = ((CellInfoTdscdma) info).getCellSignalStrength().getDbm();
                }

                // A cell is kept only with a signal reading (Integer.MAX_VALUE is the platform's
                // "unavailable"), an ID (neither -1 nor unavailable) and a recognised type; other
                // CellInfo subclasses leave type empty and are skipped.
                if (dbm != Integer.MAX_VALUE && cid != -1 && cid != Integer.MAX_VALUE && !type.isEmpty()) {
                    // Built from ID, type and channel, the values isSameCell then gets to match it
                    // against earlier sightings.
                    final CellRecord current = new CellRecord(cid, type, ch);

                    boolean has = false;
                    // Linear search; the break means at most one existing record is updated per
                    // sighting.
                    for (CellRecord rec : cells) {
                        if (rec.isSameCell(current)) {
                            has = true;

                            // Only known values overwrite stored ones, so a later sighting that
                            // lacks the MCC keeps the MCC seen earlier.
                            if (lac != Integer.MAX_VALUE) rec.setLac(lac);
                            if (mcc != Integer.MAX_VALUE) rec.setMcc(mcc);
                            if (mnc != Integer.MAX_VALUE) rec.setMnc(mnc);
                            if(tac != Integer.MAX_VALUE) rec.setTac(tac);
                            if(mccStr != null) rec.setMccStr(mccStr);
                            if(mncStr != null) rec.setMncStr(mncStr);

                            // Visible is marked on every sighting and connected only while the
                            // device is registered on the cell; nothing here clears the connected
                            // mark.
                            rec.markVisible();
                            if (info.isRegistered()) {
                                rec.markConnected();
                            }
                            // Each sighting appends one reading, so a cell seen in three samples
                            // carries three readings.
                            rec.addRssi(dbm);
                            break;
                        }
                    }

                    // An unmatched cell becomes a new record with its first reading, following the
                    // same field rules as an update.
                    if (!has) {
                        current.addRssi(dbm);
                        if (lac != Integer.MAX_VALUE) current.setLac(lac);
                        if (mcc != Integer.MAX_VALUE) current.setMcc(mcc);
                        if (mnc != Integer.MAX_VALUE) current.setMnc(mnc);
                        if(tac != Integer.MAX_VALUE) current.setTac(tac);
                        if(mccStr != null) current.setMccStr(mccStr);
                        if(mncStr != null) current.setMncStr(mncStr);
                        current.markVisible();
                        if (info.isRegistered()) {
                            current.markConnected();
                        }
                        cells.add(current);
                    }

                }
            }
        } catch (Throwable e) {
            // Throwable is caught, errors included, and wrapped in an Exception for the crash log.
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(new Exception(e),context);
        }
    }

    /**
     * Same layout as getJsonResult, but it always adds the location, skips the hasData check and
     * leaves the timestamps alone; being synchronized like collectCells, it never reads the list
     * while a sample changes it.
     */
    private synchronized String toJsonString() {
        JSONObject obj = new JSONObject();
        JSONObject cell_list = new JSONObject();

        try {
            int id = 0;
            for (CellRecord rec : cells) {
                cell_list.put(String.valueOf(id++), rec.toJson());
            }

            obj.put("Location", PassiveLocationHelper.locationToJson(this.location));
            obj.put("startTimestamp", startTimestamp);
            obj.put("finishTimestamp", finishTimestamp);
            obj.put("cellList", cell_list);
        } catch (Exception e) {
            // Any failure, including one from building the location JSON, yields null instead of a
            // partial string.
            obj = null;
        }
        return obj != null ? obj.toString() : null;
    }
    //endregion
}
