package com.bradania.android.sdk.akamai;

import static com.bradania.android.sdk.SdkHost.received;
import static org.junit.Assert.*;

import android.app.Application;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.SdkHost;
import com.bradania.android.sdk.Workers.AkamaiWorker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AkamaiTestTest {

    // AkamaiWorker's TCP test against the stub's NQ/NA echo, with gateway pings; its ProbeReport
    // reaches /logA, and BackupWorker's resend path takes a stored report there too.
    @Test
    public void workerRunsTcpEchoAndSendsReport() throws Exception {

        Application app = SdkHost.setUp(true);
        int echoed = received("tcp:9999").size(), sent = received("/logA").size();
        Data input = new Data.Builder().putInt("testDuration", 1).putInt("sleep", 100).putInt("pingSleep", 200).build();
        AkamaiWorker worker = new AkamaiWorker(app, new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null));
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        JsonObject report = JsonParser.parseString(received("/logA").get(sent)).getAsJsonObject();
        assertEquals("us-east-1.probe.example", report.get("server_hostname").getAsString());
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), report.get("resolved_ip").getAsString());
        JsonObject errors = report.getAsJsonObject("errors");
        assertEquals(received("tcp:9999").size() - echoed, errors.get("sent").getAsInt());
        assertEquals(0, errors.get("lost").getAsInt() + errors.get("invalid").getAsInt());
        assertTrue(report.getAsJsonArray("messages").get(0).getAsString().matches("1\\|\\d+\\|\\d+\\.\\d{3}\\|47"));
        assertTrue(report.getAsJsonArray("pings").toString().contains("time="));
        assertTrue(new AkamaiTest(null).sendBackupToLogA(app, received("/logA").get(sent)));
        assertEquals(sent + 2, received("/logA").size());
    }
}
