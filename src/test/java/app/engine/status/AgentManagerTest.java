/*
 * Drives the AgentManager singleton against a real FingService bound through Robolectric:
 * register, send a code, request status, scan, unregister and release. It also checks
 * EngineStatusReporter's completion report for a finished probe when no engine is present. Results
 * arrive through callbacks that need the main looper, so answer() keeps idling it until the reply
 * holds the text wanted.
 */
package app.engine.status;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.renledex.android.fing.engine.FingService;
import com.renledex.android.fing.engine.model.net.NetworkSnapshot;

import api.client.NetworkProbe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AgentManagerTest {

    /** Drives the main looper until the call's callback has answered with text holding `until` ("error: ..." for an error). */
    private static String answer(Consumer<AgentManager.ResultCallback> call, String until) throws InterruptedException {
        // One-element array because the lambda can only write to an effectively final variable.
        String[] last = new String[1];
        call.accept((result, error) -> last[0] = error != null ? "error: " + error.getMessage() : result);
        // At most 400 rounds of 25 ms, about 10 seconds. The last answer is returned even when it
        // never holds the text, and it can be null.
        for (int i = 0; i < 400 && (last[0] == null || !last[0].contains(until)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return last[0];
    }

    @Test
    public void registerCodeStatusScanUnregisterRelease() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FingService.class);
        // Routes bindService for FingService to a service instance built by Robolectric, so the
        // agent's binding reaches real service code.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, FingService.class),
                Robolectric.setupService(FingService.class).onBind(intent));
        WifiInfo info = ShadowWifiInfo.newInstance(); // this device's address, whatever interfaces the machine has
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // The same singleton instance is used throughout, and release() ends the test.
        AgentManager agent = AgentManager.getInstance();

        // Registration answers that the agent is not attached, yet leaves it ready.
        assertTrue(answer(cb -> agent.register(app, cb), "attached").contains("\"attached\": \"false\""));
        assertTrue(agent.isReady());
        // The code is refused, so the wait is on "error" and the message prefix is then checked.
        assertTrue(answer(cb -> agent.sendCode("code", null, cb), "error").startsWith("error: Account could not be activated"));
        assertTrue(answer(agent::requestStatus, "attached").contains("\"attached\": \"false\""));
        // Waits for completion. The progress must then read 100, and nodeCount must equal the
        // length of the nodes array.
        JSONObject scan = new JSONObject(answer(cb -> agent.startScan(null, cb), "\"completed\": \"true\""));
        assertEquals("100", scan.getString("progress"));
        assertEquals(scan.getJSONArray("nodes").length(), scan.getInt("nodeCount"));
        assertTrue(scan.has("subnet"));
        assertTrue(answer(agent::unregister, "attached").contains("\"attached\": \"false\""));
        // Unregistering clears readiness.
        assertFalse(agent.isReady());
        agent.release();
    }

    @Test
    public void fullProgressWithoutEngineIsReportedNotEnriched() throws Exception {
        EngineStatusReporter reporter = new EngineStatusReporter(new Handler(Looper.getMainLooper()));
        // With both detail levels NONE, the report carries only the basic fields.
        reporter.setDetailPolicy(new DetailPolicy(DetailLevel.NONE, DetailLevel.NONE));
        reporter.setActive(true);
        NetworkSnapshot info = new NetworkSnapshot();
        info.progress = 100;
        info.enrichmentEnabled = true;
        JSONObject json = new JSONObject(answer(cb -> {
            // The callback is set inside the call so it is in place before the progress report
            // fires.
            reporter.setCompletionCallback(cb);
            reporter.onProbeProgress(NetworkProbe.ProbeType.DISCOVERY, info, NetworkProbe.ProbeResult.COMPLETED);
        }, "completed"));
        // Trace: progress 100 with enrichment on but no engine reports "100", "false", "false" —
        // JSON string values, not a number and booleans.
        assertEquals(asList("100", "false", "false"), asList(json.get("progress"), json.get("enriched"), json.get("completed")));
    }
}
