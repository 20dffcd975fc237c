/*
 * Holds one snapshot of the device's telephony state and writes part of it as JSON. refresh reads
 * the TelephonyManager, stores the raw cell info list and then derives cellId and chNumber from a
 * registered cell through findPrimaryCell, so the list has to be read before the primary cell is
 * computed. addToJson writes operator, country, phone and cell fields into a caller's object, and
 * copyFrom duplicates another snapshot. Integer.MAX_VALUE and null mark values not yet known;
 * refresh keeps old values when a reading is unusable, and addToJson omits unknown ones.
 */
package com.bradania.android.sdk.cellinfo;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentity;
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
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhoneState {

    /**
     * The call, connection, service and signal fields are not set by refresh or written by
     * addToJson; they keep their sentinel until assigned through these public fields or copied by
     * copyFrom.
     */
    public int callState;
    public int dataConnection;
    public int serviceState;
    public String signalStrengthStr;

    public int gsmRssi;
    public int gsmBer;
    public int cdmaDbm;
    public int cdmaEcio;
    public int evdoDbm;
    public int evdoEcio;
    public int lteRsrp;
    public int lteRsrq;
    public int lteRssnr;
    public int lteCqi;

    /**
     * Name from CommonUtils.getNetworkTypeName; refresh updates it even when no telephony service
     * is available.
     */
    public String activeConnType;

    public String phoneType;
    public String networkOperator;
    public String simOperator;
    public String networkCountryIso;
    public String simCountryIso;
    public boolean dataEnabled;
    public int dataState;
    /**
     * Raw TelephonyManager network type code; addToJson turns it into a name through
     * CommonUtils.getNetworkSubtypeName.
     */
    public int networkType;
    public int telephonyCallState;
    public int cellId;
    public int chNumber;
    /**
     * Stays Integer.MAX_VALUE below API 23, where refresh does not read it, and is then left out
     * of the JSON.
     */
    public int phoneCount;

    /**
     * Raw cells from getAllCellInfo; null after a failed read, in which case no primary cell is
     * found.
     */
    public List<CellInfo> cellInfoList;

    /**
     * Every integer starts at Integer.MAX_VALUE, meaning unknown, so a fresh instance adds none of
     * those keys in addToJson; dataEnabled starts false.
     */
    public PhoneState() {
        callState = Integer.MAX_VALUE;
        dataConnection = Integer.MAX_VALUE;
        serviceState = Integer.MAX_VALUE;
        signalStrengthStr = null;

        gsmRssi = Integer.MAX_VALUE;
        gsmBer = Integer.MAX_VALUE;
        cdmaDbm = Integer.MAX_VALUE;
        cdmaEcio = Integer.MAX_VALUE;
        evdoDbm = Integer.MAX_VALUE;
        evdoEcio = Integer.MAX_VALUE;
        lteRsrp = Integer.MAX_VALUE;
        lteRsrq = Integer.MAX_VALUE;
        lteRssnr = Integer.MAX_VALUE;
        lteCqi = Integer.MAX_VALUE;

        activeConnType = null;

        phoneType = null;
        networkOperator = null;
        simOperator = null;
        networkCountryIso = null;
        simCountryIso = null;
        dataEnabled = false;
        dataState = Integer.MAX_VALUE;
        networkType = Integer.MAX_VALUE;
        telephonyCallState = Integer.MAX_VALUE;
        cellId = Integer.MAX_VALUE;
        chNumber = Integer.MAX_VALUE;

        phoneCount = Integer.MAX_VALUE;
    }

    /**
     * Copies every field of state, which must be non-null; the cell info list becomes a new
     * ArrayList holding the same CellInfo objects, so adding to or removing from either list
     * leaves the other unchanged.
     */
    public void copyFrom(PhoneState state) {
        callState = state.callState;
        dataConnection = state.dataConnection;
        serviceState = state.serviceState;
        signalStrengthStr = state.signalStrengthStr;

        gsmRssi = state.gsmRssi;
        gsmBer = state.gsmBer;
        cdmaDbm = state.cdmaDbm;
        cdmaEcio = state.cdmaEcio;
        evdoDbm = state.evdoDbm;
        evdoEcio = state.evdoEcio;
        lteRsrp = state.lteRsrp;
        lteRsrq = state.lteRsrq;
        lteRssnr = state.lteRssnr;
        lteCqi = state.lteCqi;

        activeConnType = state.activeConnType;

        phoneType = state.phoneType;
        networkOperator = state.networkOperator;
        simOperator = state.simOperator;
        networkCountryIso = state.networkCountryIso;
        simCountryIso = state.simCountryIso;
        try {
            // When state has no list the copy constructor throws; the exception is caught and
            // logged and the list set to null, so the rest of the copy still runs.
            cellInfoList = new ArrayList<CellInfo>(state.cellInfoList);
        } catch (Exception e) {
            cellInfoList = null;
            SdkLogger.logThrowable(e);
        }
        dataEnabled = state.dataEnabled;
        dataState = state.dataState;
        networkType = state.networkType;
        telephonyCallState = state.telephonyCallState;
        cellId = state.cellId;
        chNumber = state.chNumber;
        phoneCount = state.phoneCount;
    }

    @Override
    public String toString() {
        return "PState{" +
                "tActiveConnection='" + activeConnType + '\'' +
                ", tCellID=" + cellId +
                ", lCallState=" + callState +
                ", lDataConnection=" + dataConnection +
                ", lServiceState=" + serviceState +
                ", lSignalStrengthStr='" + signalStrengthStr + '\'' +
                ", lGSM_RSSI=" + gsmRssi +
                ", lGSM_BER=" + gsmBer +
                ", lCDMA_dBm=" + cdmaDbm +
                ", lCDMA_ECIO=" + cdmaEcio +
                ", lEVDO_dBm=" + evdoDbm +
                ", lEVDO_ECIO=" + evdoEcio +
                ", lLTE_RSRP=" + lteRsrp +
                ", lLTE_RSRQ=" + lteRsrq +
                ", lLTE_RSSNR=" + lteRssnr +
                ", lLTE_CQI=" + lteCqi +
                ", tPhoneTypeStr='" + phoneType + '\'' +
                ", tNetworkOperator='" + networkOperator + '\'' +
                ", tSimOperator='" + simOperator + '\'' +
                ", tNetworkCountryIso='" + networkCountryIso + '\'' +
                ", tSimCountryIso='" + simCountryIso + '\'' +
                ", tCellInfoList=" + cellInfoList +
                ", tIsDataEnabled=" + dataEnabled +
                ", tDataState=" + dataState +
                ", tNetworkType=" + networkType +
                ", tCallState=" + telephonyCallState +
                ", tChNumber=" + chNumber +
                ", tPhoneCount=" + phoneCount +
                '}';
    }

    public void refresh(Context context) {
        // Set before the null check below, so the connection name updates even without a telephony
        // service; in that case every other field keeps its previous value.
        activeConnType = CommonUtils.getNetworkTypeName(context);
        TelephonyManager telMgr = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telMgr == null) return;
        this.dataState = telMgr.getDataState();
        this.networkType = telMgr.getNetworkType();
        this.telephonyCallState = telMgr.getCallState();
        // Below API 26 dataEnabled is not read and keeps its last value, false on a new instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.dataEnabled = telMgr.isDataEnabled();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Copied into a new list; an exception from the call, or a null result that makes
                // the copy constructor throw, leaves the list null and is logged.
                this.cellInfoList = new ArrayList<>(telMgr.getAllCellInfo());
            } catch (Exception e) {
                cellInfoList = null;
                SdkLogger.logThrowable(e);
            }
        }
        // Operator and country values are replaced only by non-empty readings, so an empty reading
        // keeps the last known value instead of clearing it.
        if (telMgr.getNetworkOperator() != null && !telMgr.getNetworkOperator().isEmpty()) {
            networkOperator = telMgr.getNetworkOperator();
        }
        if (telMgr.getSimOperator() != null && !telMgr.getSimOperator().isEmpty()) {
            simOperator = telMgr.getSimOperator();
        }
        if (telMgr.getNetworkCountryIso() != null && !telMgr.getNetworkCountryIso().isEmpty()) {
            networkCountryIso = telMgr.getNetworkCountryIso();
        }
        if (telMgr.getSimCountryIso() != null && !telMgr.getSimCountryIso().isEmpty()) {
            simCountryIso = telMgr.getSimCountryIso();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.phoneCount = telMgr.getPhoneCount();
        }
        // Maps the phone type code to a short name; any code outside these four becomes 'UNKNOWN_'
        // followed by the number.
        if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            this.phoneType = "NONE";
        }
        else if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            this.phoneType = "GSM";
        }
        else if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            this.phoneType = "CDMA";
        }
        else if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP) {
            this.phoneType = "SIP";
        }
        else {
            this.phoneType = "UNKNOWN_" + telMgr.getPhoneType();
        }
        // Must run after cellInfoList is refreshed above; when no primary cell is found, cellId
        // and chNumber keep their previous values rather than being reset.
        CellRecord primaryCell = findPrimaryCell();
        if (primaryCell != null) {
            this.cellId = primaryCell.getCellId();
            this.chNumber = primaryCell.getChannelNumber();
        }
    }

    // Builds a record from the registered cells of the current cell info list
    private CellRecord findPrimaryCell() {
        // Any exception while reading the list is logged and handled as if no cell were found.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                SdkLogger.logMessage("@ PState::getPCellInfo() -> VERSION.SDK < 17");
                return null;
            }
            if (cellInfoList == null || cellInfoList.isEmpty()) {
                SdkLogger.logMessage("@ PState::getPCellInfo() cellInfoList.isEmpty()");
                return null;
            }
            // Integer.MAX_VALUE doubles as not found; the Android cell identity getters also
            // report unavailable values as Integer.MAX_VALUE, so such a cell looks the same as one
            // with no data.
            int cellIdentity = Integer.MAX_VALUE;
            int channelNumber = Integer.MAX_VALUE;
            String type = "";

            // The loop does not stop at the first registered cell: each one overwrites the values,
            // so the last registered cell in the list wins. A branch that sets nothing leaves the
            // earlier cell's value, e.g. a registered CDMA cell after an LTE cell keeps the LTE
            // channel number.
            for (CellInfo cellInfo : cellInfoList) {

                if (!cellInfo.isRegistered()) {
                    continue;
                }

                if (cellInfo instanceof CellInfoGsm) {
                    CellIdentityGsm cellIdentityVal = ((CellInfoGsm) cellInfo).getCellIdentity();
                    // GSM, LTE and WCDMA channel numbers are read only from API 24, so on older
                    // devices the channel stays unknown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channelNumber = cellIdentityVal.getArfcn();
                    }
                    cellIdentity = cellIdentityVal.getCid();
                    type = "Gsm";
                }
                else if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte cellIdentityVal = ((CellInfoLte) cellInfo).getCellIdentity();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channelNumber = cellIdentityVal.getEarfcn();
                    }
                    cellIdentity = cellIdentityVal.getCi();
                    type = "Lte";
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma) {
                    CellIdentityWcdma cellIdentityVal = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channelNumber = cellIdentityVal.getUarfcn();
                    }
                    cellIdentity = cellIdentityVal.getCid();
                    type = "Wcdma";
                }
                else if (cellInfo instanceof CellInfoCdma) {
                    // CDMA supplies its base station id as the identity and sets no channel
                    // number.
                    cellIdentity = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                    type = "Cdma";
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                    CellIdentity cellIdentityVal = ((CellInfoNr) cellInfo).getCellIdentity();
                    // For NR the physical cell id is used as the identity; if the identity is not
                    // a CellIdentityNr only the type changes.
                    if (cellIdentityVal instanceof CellIdentityNr) {
                        channelNumber = ((CellIdentityNr) cellIdentityVal).getNrarfcn();
                        cellIdentity = ((CellIdentityNr) cellIdentityVal).getPci();
                    }
                    type = "Nr";
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
                    CellIdentityTdscdma cellIdentityVal = ((CellInfoTdscdma) cellInfo).getCellIdentity();
                    channelNumber = cellIdentityVal.getUarfcn();
                    cellIdentity = cellIdentityVal.getCid();
                    type = "Tdscdma";
                }
            }

            // A record is built when either value was found. Example: a registered LTE cell with
            // ci 12345 and earfcn 1300 on API 24 or later gives CellRecord(12345, 'Lte', 1300);
            // with no registered cell both stay Integer.MAX_VALUE and null is returned.
            if (channelNumber != Integer.MAX_VALUE || cellIdentity != Integer.MAX_VALUE) {
                return new CellRecord(cellIdentity, type, channelNumber);
            }
            else {
                return null;
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            return null;
        }
    }

    /**
     * Writes into the given object and returns that same object, or null when json is null. A key
     * is added only for a known, non-empty value, and an exception is logged, skips the remaining
     * keys and still returns the partly filled object.
     */
    public JSONObject addToJson(JSONObject json) {
        if (json == null) return null;
        try {
            // Name for networkType; the NetworkType key is written only when this name is
            // non-empty.
            String netType = CommonUtils.getNetworkSubtypeName(networkType);

            if (networkOperator != null && !networkOperator.isEmpty()) {
                json.put("NetworkOperator", networkOperator);
            }
            if (simOperator != null && !simOperator.isEmpty()) {
                json.put("SimOperator", simOperator);
            }
            if (networkCountryIso != null && !networkCountryIso.isEmpty()) {
                json.put("NetworkCountryIso", networkCountryIso);
            }
            if (simCountryIso != null && !simCountryIso.isEmpty()) {
                json.put("SimCountryIso", simCountryIso);
            }
            if (phoneCount != Integer.MAX_VALUE) {
                json.put("PhoneCount", phoneCount);
            }
            if (phoneType != null && !phoneType.isEmpty()) {
                json.put("PhoneType", phoneType);
            }
            if (!netType.isEmpty()) {
                json.put("NetworkType", netType);
            }
            if (activeConnType != null && !activeConnType.isEmpty()) {
                json.put("ActiveConnType", activeConnType);
            }
            if (cellId != Integer.MAX_VALUE) {
                json.put("CellID", cellId);
            }
            if (chNumber != Integer.MAX_VALUE) {
                json.put("ChNumber", chNumber);
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }
        return json;
    }
}
