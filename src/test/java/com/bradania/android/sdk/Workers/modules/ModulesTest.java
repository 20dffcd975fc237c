/*
 * Unit tests for each passive WorkerModule. Every test sets fields of one shared PhoneState, which
 * PassiveThread exposes as both current and previous state. feed() then gives the module one
 * location sample per step and returns its JSON result. traffic() fakes a steady receive rate
 * through ShadowTrafficStats for the throughput modules. end() stops the throughput collector and
 * the feeder thread, so nothing runs on into the next test. Timestamp fields are stripped before
 * whole-string comparisons, because their values change between runs.
 */
package com.bradania.android.sdk.Workers.modules;

import static android.telephony.ServiceState.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;
import android.telephony.CellInfo;

import com.bradania.android.sdk.Helpers.ThroughputCollectorHelper;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.util.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

// Each module's rule: the test sets PassiveThread's phone state before each sample.
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    final Context c = RuntimeEnvironment.getApplication();
    /**
     * The same object is both current and previous state, so a step's change shows in both at
     * once.
     */
    final PhoneState s = new PhoneState();
    final Location loc = new Location("gps");
    /**
     * Feeds the fake traffic counter; it is interrupted in end() and is null in tests that never
     * call traffic().
     */
    Thread feeder;

    /**
     * Builds a shadow LTE cell from a cell id, a registered flag and an RSRP; EARFCN is fixed at
     * 1300, which shows up as chNum in results, and RSRQ is fixed at -10.
     */
    public static CellInfo lte(int ci, boolean registered, int rsrp) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setEarfcn(1300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).build()).build();
    }

    @Before
    public void state() {
        PassiveThread.currentState = PassiveThread.previousState = s;
        // Data starts enabled in every test; packetTrafficBandsTheCollectorsRates turns it off in
        // its last step.
        s.dataEnabled = true;
        CommonUtils.isWifiConnected(c); // loaded here, not while a module's first sample runs
    }

    @After
    public void end() {
        ThroughputCollectorHelper.getInstance().stop();
        if (feeder != null) feeder.interrupt();
    }

    // One sample per step, taken after the step has set the state; returns the module's result.
    JSONObject feed(WorkerModule m, Runnable... steps) throws Exception {
        for (Runnable step : steps) {
            step.run();
            m.onLocation(loc);
            // The first step waits 300 ms and later ones 100 ms; the check is by identity, so the
            // same lambda object passed again would also get 300 ms.
            Thread.sleep(step == steps[0] ? 300 : 100);
        }
        // The result is read before stop, while the module still holds its counts.
        JSONObject result = m.getJsonResult(false);
        m.stop();
        return result;
    }

    // The collector sees 10.5 Mbit/s received and nothing sent.
    void traffic() throws Exception {
        long t0 = System.currentTimeMillis();
        feeder = new Thread(() -> {
            try {
                while (true) {
                    // Received bytes grow by 2625/2 = 1312.5 per ms, which is 1,312,500 bytes/s or
                    // 10.5 Mbit/s; the int cast would overflow only after about 27 minutes.
                    ShadowTrafficStats.setTotalRxBytes((int) ((System.currentTimeMillis() - t0) * 2625 / 2));
                    Thread.sleep(2);
                }
            } catch (InterruptedException e) {
            }
        });
        feeder.start();
        // The counter has been climbing for 100 ms before the collector starts.
        Thread.sleep(100);
        ThroughputCollectorHelper.getInstance().start(c, loc);
        // Polls up to 100 times, 50 ms apart (5 s), until the collector reports a rate; a negative
        // value means none yet.
        for (int i = 0; i < 100 && ThroughputCollectorHelper.getInstance().getRxSpeed() < 0; i++) Thread.sleep(50);
    }

    @Test
    public void phoneStateSortsCallAndSession() throws Exception {
        // Idle with data, call with data, call without data, idle without data: one sample each of
        // session, call and session, call, and idle.
        JSONObject r = feed(new PhoneStateModule(c), () -> { s.callState = CALL_STATE_IDLE; s.dataConnection = DATA_CONNECTED; },
                () -> s.callState = CALL_STATE_OFFHOOK, () -> s.dataConnection = DATA_DISCONNECTED, () -> s.callState = CALL_STATE_IDLE);
        assertEquals("{\"state_idle\":1,\"state_call\":1,\"state_session\":1,\"state_call_and_session\":1}",
                r.toString().replaceAll("\"\\w+Timestamp\":\\d+,", ""));
    }

    @Test
    public void coverageCountsSamplesPerServiceState() throws Exception {
        // In service twice (set once, then unchanged), out of service once; Integer.MAX_VALUE
        // falls under neither count.
        JSONObject r = feed(new CoverageModule(c), () -> s.serviceState = STATE_IN_SERVICE, () -> {},
                () -> s.serviceState = STATE_OUT_OF_SERVICE, () -> s.serviceState = Integer.MAX_VALUE);
        assertEquals(2, r.getInt("in_serv_state_tim"));
        assertEquals(1, r.getInt("out_of_serv_state_tim"));
    }

    @Test
    public void dominatingNetworksSplitsIdleVoiceAndData() throws Exception {
        s.networkType = NETWORK_TYPE_LTE;
        // On LTE: idle with data counts as data, idle without data as idle, and off-hook as voice,
        // once each.
        JSONObject r = feed(new DominatingNetworksModule(c), () -> { s.callState = CALL_STATE_IDLE; s.dataState = DATA_CONNECTED; },
                () -> s.dataState = DATA_DISCONNECTED, () -> s.callState = CALL_STATE_OFFHOOK);
        assertEquals(1, r.getInt("access_netw_lte_data"));
        assertEquals(1, r.getInt("access_netw_lte_idle"));
        assertEquals(1, r.getInt("access_netw_lte_voice"));
    }

    @Test
    public void mobilityCountsACellChangeButNotTheFirstKnownCell() throws Exception {
        s.networkType = NETWORK_TYPE_EDGE;
        s.telephonyCallState = CALL_STATE_IDLE;
        s.dataState = DATA_CONNECTED;
        // No cell id at first, then 5, then 6: the first known cell is not a change, and only 5 to
        // 6 counts, filed under GSM for EDGE with data connected.
        JSONObject r = feed(new MobilityHandoverModule(c), () -> {}, () -> s.cellId = 5, () -> s.cellId = 6);
        assertEquals(1, r.getInt("dataIntraFreqHO_gsm"));
    }

    @Test
    public void neighborVisibilityTalliesEachCell() throws Exception {
        // the third is a neighbour that reports no cell ID (the platform's unavailable value): not kept
        s.cellInfoList = Arrays.asList(lte(1, true, -90), lte(2, false, -100), lte(Integer.MAX_VALUE, false, -105));
        // Two samples, so each kept cell has vis 2 and its RSRP counted twice; only the registered
        // cell 1 gets connected, and cells are keyed "0" and "1" in list order.
        JSONObject cells = feed(new NeighborVisibilityModule(c), () -> {}, () -> {}).getJSONObject("cellList");
        assertEquals(2, cells.length());
        assertEquals("{\"cellId\":1,\"vis\":2,\"type\":\"Lte\",\"rssi\":{\"-90\":2},\"connected\":2,\"chNum\":1300}", cells.getString("0"));
        assertEquals("{\"cellId\":2,\"vis\":2,\"type\":\"Lte\",\"rssi\":{\"-100\":2},\"chNum\":1300}", cells.getString("1"));
    }

    @Test
    public void poorDominanceCountsCellsWithin5dBOfTheServingOne() throws Exception {
        // Within 5 dB of the serving -90: cells at -92 and -94 in the first sample (not -99), and
        // -92, -94 and -93 in the second; the two samples fall in levels 1 and 2, one each.
        s.cellInfoList = Arrays.asList(lte(1, true, -90), lte(2, false, -92), lte(3, false, -94), lte(4, false, -99));
        JSONObject r = feed(new PoorDominanceModule(c), () -> {},
                () -> s.cellInfoList = Arrays.asList(lte(1, true, -90), lte(2, false, -92), lte(3, false, -94), lte(5, false, -93)));
        assertEquals(1, r.getInt("LteB_Dom_lvl1"));
        assertEquals(1, r.getInt("LteB_Dom_lvl2"));
    }

    @Test
    public void signalStrengthKeepsHistogramsAndNetworks() throws Exception {
        // Networks are keyed by the SHA-256 of the operator code, as the lookup below shows.
        s.networkOperator = "26201";
        s.gsmRssi = 20;
        s.lteRsrp = -100;
        // Three samples: GSM RSSI 20 for the first two, then 99, leaving 2 under "20"; LTE RSRP
        // -100 in all three.
        JSONObject r = feed(new SignalStrengthModule(c), () -> {}, () -> {}, () -> s.gsmRssi = 99);
        assertEquals(2, r.getJSONObject("GSM_RSSIList").getInt("20"));
        assertEquals(3, r.getJSONObject("LTE_RSRPList").getInt("-100"));
        assertEquals(3, r.getJSONObject("NetworkList").getInt(CommonUtils.sha256("26201")));
    }

    @Test
    public void packetTrafficBandsTheCollectorsRates() throws Exception {
        traffic();
        // With 10.5 Mbit/s received and nothing sent, the first two samples band as excellent
        // download and poor upload and as PS connected and disconnected; the third, with data
        // disabled, is in none of these counts.
        JSONObject r = feed(new PacketTrafficAndQualityModule(c), () -> s.dataState = DATA_CONNECTED,
                () -> s.dataState = DATA_DISCONNECTED, () -> s.dataEnabled = false);
        assertEquals("{\"DL_MIP_Excel\":2,\"UL_MIP_Poor\":2,\"PS_Connected\":1,\"PS_Disconnected\":1}",
                r.toString().replaceAll("\"\\w+Timestamp\":\\d+,", ""));
    }

    @Test
    public void throughputKeepsMbpsHistogramsPerConnection() throws Exception {
        traffic();
        s.activeConnType = "LTE";
        // Two samples on LTE with no activity: every download bin must lie within 3 of 10 Mbit/s,
        // and upload's bin 0 is counted twice.
        JSONObject r = feed(new ThroughputModule(c), () -> {}, () -> {});
        JSONObject dl = r.getJSONObject("DL_LTE_NOACTIVE");
        for (Iterator<String> bin = dl.keys(); bin.hasNext(); ) assertEquals(10, Integer.parseInt(bin.next()), 3);
        assertEquals("{\"0\":2}", r.getString("UL_LTE_NOACTIVE"));
    }

    @Test
    public void voiceTrafficCountsCallsAndOneDropAfterBadSignal() throws Exception {
        s.networkType = NETWORK_TYPE_LTE;
        s.cellInfoList = Arrays.asList(lte(1, true, -90));
        // Ringing, answered, idle makes one terminated call; off-hook straight from idle makes one
        // originated call, whose end after RSRP fell to -125 counts as one drop; all six samples
        // count as camped on LTE.
        JSONObject r = feed(new VoiceTrafficAndQualityModule(c), () -> s.callState = CALL_STATE_RINGING,
                () -> s.callState = CALL_STATE_OFFHOOK, () -> s.callState = CALL_STATE_IDLE,
                () -> { s.callState = CALL_STATE_OFFHOOK; s.cellInfoList = Arrays.asList(lte(1, true, -125)); },
                () -> s.callState = CALL_STATE_IDLE, () -> {});
        assertEquals("{\"MTC_Num\":1,\"MOC_Num\":1,\"MTC_Dur\":1,\"MOC_Dur\":1,\"Camped_lte_tot\":6,\"CDr_Num_lte\":1}",
                r.toString().replaceAll("\"\\w+Timestamp\":\\d+,", ""));
    }
}
