/*
 * Tests of the probe's TCP test and its gateway ping thread against SdkHost's stub, whose TCP echo
 * is recorded as tcp:9999. The first test sends a TCP command through ProbeCommandsManager inside
 * a ByteConverter and follows the queued worker to its report on /logA. The second starts a
 * PingThread on its own and checks that stopping it also ends the ping child process.
 */
package com.bradania.android.sdk.akamai;

import static com.bradania.android.sdk.SdkHost.received;
import static com.bradania.android.sdk.SdkHost.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Bundle;

import com.bradania.android.sdk.SdkHost;
import com.bradania.android.sdk.Tests.SdkStartTest;
import com.bradania.android.sdk.probe.ByteConverter;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AkamaiTestTest {

    // A TCP command, as a config job or a push gives it, queues AkamaiWorker; its TCP test against the
    // stub's NQ/NA echo, with gateway pings, sends its ProbeReport to /logA.
    @Test
    public void tcpCommandQueuesWorkerThatSendsReport() throws Exception {
        Application app = SdkHost.setUp(true);
        SdkStartTest.work(app, Executors.newCachedThreadPool());
        // Baseline counts, so only this test's echoes and reports are compared.
        int echoed = received("tcp:9999").size(), sent = received("/logA").size();
        ByteConverter converter = new ByteConverter();
        // The text after <CMD> names the test type TCP and its duration, sleep and pingSleep; the
        // reply must echo the id and type and show the command as queued.
        converter.payload = "PROBE|id=9<CMD>TCP|testDuration=1|sleep=100|pingSleep=200|";
        converter.target = "logc";
        converter.timeout = 60;
        String result = ProbeCommandsManager.runCommand(app, converter);
        assertTrue(result, result.startsWith("PROBE|id=9|type=TCP|queued="));
        assertTrue(waitFor(() -> received("/logA").size() > sent, 60));
        // get(sent) is the first report that arrived after the baseline.
        JsonObject report = JsonParser.parseString(received("/logA").get(sent)).getAsJsonObject();
        assertEquals("us-east-1.probe.example", report.get("server_hostname").getAsString());
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), report.get("resolved_ip").getAsString());
        JsonObject errors = report.getAsJsonObject("errors");
        // Every message the stub echoed since the baseline must match the report's sent count,
        // with none lost or invalid.
        assertEquals(received("tcp:9999").size() - echoed, errors.get("sent").getAsInt());
        assertEquals(0, errors.get("lost").getAsInt() + errors.get("invalid").getAsInt());
        // The first message must have four pipe-separated fields: 1, an integer, a number with
        // exactly three decimals, and 47.
        assertTrue(report.getAsJsonArray("messages").get(0).getAsString().matches("1\\|\\d+\\|\\d+\\.\\d{3}\\|47"));
        assertTrue(report.getAsJsonArray("pings").toString().contains("time="));
    }

    // A gateway ping stopped before its count is done ends its ping process as well.
    @Test
    public void stoppedPingEndsItsProcess() throws Exception {
        Application app = SdkHost.setUp(true);
        Bundle params = new Bundle();
        // 99 pings, 200 apart, so the ping is still running when it is stopped.
        params.putInt("pingCount", 99);
        params.putInt("pingSleep", 200);
        PingThread ping = new PingThread(app, params);
        ping.start();
        // More than two results prove the ping is running before stopPing is called.
        assertTrue(waitFor(() -> ping.getResults() != null && ping.getResults().size() > 2, 20));
        ping.stopPing();
        ping.join(5000);
        assertFalse(ping.isAlive());
        // Searches this JVM's child processes for the ping command line, and none may remain
        // within 5.
        assertTrue(waitFor(() -> ProcessHandle.current().children()
                .noneMatch(p -> p.info().commandLine().orElse("").contains("ping -c 99 ")), 5));
    }
}
