/*
 * Accumulates observations of one cell, keyed by cell id, channel number and radio type:
 * visibility and connection counts, a histogram of RSSI readings and optional network codes.
 * Integer fields hold Integer.MAX_VALUE and strings hold null until set, and toJson leaves those
 * out, so a record can start with only its identity and be filled in later. isSameCell compares
 * just the three identity fields, so a caller can find an existing record to update instead of
 * adding another.
 */
package com.bradania.android.sdk.cellinfo;

import android.util.SparseIntArray;

import com.bradania.android.sdk.util.SdkLogger;

import org.json.JSONObject;

public class CellRecord {

    private int visibility;
    private int connected;
    private int cellId;
    private int channelNumber;
    private String type;
    /**
     * Histogram in which each RSSI value seen maps to how many times it was added.
     */
    private SparseIntArray rssiMap;
    private int mnc, mcc, lac, tac;
    private String mncStr, mccStr;

    public CellRecord(int cellIdentity, String type, int channelNumber) {
        this.cellId = cellIdentity;
        this.type = type;
        this.visibility = 0;
        this.connected = 0;
        tac = Integer.MAX_VALUE;
        lac = Integer.MAX_VALUE;
        mnc = Integer.MAX_VALUE;
        mcc = Integer.MAX_VALUE;
        mncStr = null;
        mccStr = null;
        this.channelNumber = channelNumber;
        rssiMap = new SparseIntArray();
    }

    /**
     * Each call adds one, and toJson reports the totals under vis and connected.
     */
    public void markVisible() { visibility++; }
    public void markConnected() { connected++; }
    public void setMnc(int mnc) { this.mnc = mnc; }
    public void setLac(int lac) { this.lac = lac; }
    public void setTac(int tac) { this.tac = tac; }
    public String getType() { return type; }

    @Override
    public String toString() {
        return "PCellInfo{" +
                "vis=" + visibility +
                ", cellId=" + cellId +
                ", channelNumber=" + channelNumber +
                ", type='" + type + '\'' +
                ", rssiMap=" + rssiMap +
                ", MCC=" + mcc +
                ", MNC=" + mnc +
                ", LAC=" + lac +
                ", TAC=" + tac +
                '}';
    }

    /**
     * Adding -85, -85 and then -90 leaves the map as {-85: 2, -90: 1}.
     */
    public void addRssi(int rssi) {
        // 9999 marks an rssi value that has not been counted yet
        int value = rssiMap.get(rssi, 9999);

        if (value == 9999) {
            rssiMap.put(rssi, 1);
        }
        else {
            rssiMap.put(rssi, value + 1);
        }
    }

    public void setMcc(int mcc) { this.mcc = mcc; }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONObject rssiMapJson = new JSONObject();
        // Keys are turned into strings because JSON names must be strings; an entry that fails is
        // logged and skipped.
        for(int i = 0; i < rssiMap.size(); i++) {
            int key = rssiMap.keyAt(i);
            int value = rssiMap.get(key);
            try {
                rssiMapJson.put(String.valueOf(key), value);
            } catch (Exception e) {
                SdkLogger.logThrowable(e);
            }
        }
        // One try covers all fields, so an exception skips the remaining keys but the partly
        // filled object is still returned; connected appears only when nonzero.
        try {
            json.put("cellId", cellId);
            json.put("vis", visibility);
            json.put("type", type);
            json.put("rssi", rssiMapJson);
            if (connected != 0) { json.put("connected", connected); }
            if (channelNumber != Integer.MAX_VALUE) { json.put("chNum", channelNumber); }
            if (mcc != Integer.MAX_VALUE) { json.put("MCC", mcc); }
            if (mnc != Integer.MAX_VALUE) { json.put("MNC", mnc); }
            if (lac != Integer.MAX_VALUE) { json.put("LAC", lac); }
            if (tac != Integer.MAX_VALUE) { json.put("TAC", tac); }
            if (mccStr != null) { json.put("MCCStr", mccStr); }
            if (mncStr != null) { json.put("MNCStr", mncStr); }
        }
        catch (Exception e) { SdkLogger.logThrowable(e); }
        return json;
    }

    public int getCellId() { return cellId; }
    public int getChannelNumber() { return channelNumber; }
    public void setMncStr(String mncStr) { this.mncStr = mncStr; }
    public void setMccStr(String mccStr) { this.mccStr = mccStr; }

    /**
     * other must be non-null; the type strings are compared exactly, so 'Lte' and 'LTE' count as
     * different cells.
     */
    public boolean isSameCell(CellRecord other) {
        return (cellId == other.getCellId() && channelNumber == other.getChannelNumber()
                && type.contentEquals(other.getType()));
    }
}
