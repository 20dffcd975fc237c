/*
 * start checks the protocol and runs a TcpTestThread. When that thread reports its end,
 * buildReport turns its TestParams into a ProbeReport, which is serialised with Gson and posted. A
 * failed post queues a "logA" BackupData row. The outer callback is told last, after the report
 * has been sent or queued, and it is told even when building or storing the report throws.
 */
package com.bradania.android.sdk.akamai;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.bradania.android.sdk.Helpers.GdprHelper;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.bradania.android.sdk.akamai.model.TestConfiguration;
import com.bradania.android.sdk.probe.ProbeCommands;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.probe.model.ErrorCounters;
import com.bradania.android.sdk.probe.model.PacketRecord;
import com.bradania.android.sdk.probe.model.ProbeInfo;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Runs one latency probe (TCP: TcpTestThread with its gateway PingThread), builds a ProbeReport
 * from it and posts it to the logA endpoint; a report that cannot be sent is kept for
 * BackupWorker. The callback hears the test's outcome.
 */
public class ProbeTest {

    /**
     * Told once when the test has ended, on the test's thread.
     */
    public interface TestCallback {
        void onFinished(boolean isError);
    }

    /**
     * What a finished test reports: how it was set up, its packet records, its error counts and the
     * gateway ping lines. The TCP test gives 0 as getNetworkType.
     */
    public interface TestParams {
        String getCity();

        String getHost();

        String getProtocol();

        long getStartTime();

        long getEndTime();

        Integer getDurationSec();

        Integer getTimeoutMs();

        Integer getPayloadLength();

        Integer getInterval();

        Integer getInvalidCount();

        Integer getReconnectCount();

        Integer getNetworkType();

        Integer getLostCount();

        Integer getOutOfOrderCount();

        PacketRecord[] getResults();

        TreeMap<Integer, String> getLatencyMap();
    }

    private static final String LOG_A_URL = "https://telemetry.example/logA";

    private final TestCallback callback;

    public ProbeTest(TestCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the test the "protocol" key names (TCP when absent) and returns at once. Only TCP is
     * known; any other protocol ends with an error.
     */
    public void start(Context context, Bundle params) {
        final Context appContext = context.getApplicationContext();
        // The protocol is matched case-insensitively, so "tcp" also runs the TCP test.
        String protocol = params.getString("protocol", "TCP");
        if (!protocol.equalsIgnoreCase("TCP")) {
            SdkLogger.logMessage("@ ProbeTest::start: unknown protocol -> " + protocol);
            // This early error is reported at once on the caller's thread, not on a test thread,
            // and no report is sent or queued.
            if (callback != null) callback.onFinished(true);
            return;
        }
        // The callback needs the thread object, which is still being constructed when the callback
        // is created; the one-slot array gives the anonymous class an effectively final holder to
        // read it from later.
        final TcpTestThread[] test = new TcpTestThread[1];
        test[0] = new TcpTestThread(appContext, params, new TestCallback() {
            @Override
            public void onFinished(boolean isError) {
                try {
                    // Built only after the thread has ended, so the packet results and counters
                    // are final when read; the ping map is still locked in buildReport.
                    String report = new Gson().toJson(buildReport(appContext, test[0]));
                    if (!sendBackupToLogA(appContext, report)) {
                        BackupData backupData = new BackupData();
                        backupData.timestamp = System.currentTimeMillis();
                        backupData.type = "logA";
                        backupData.data = report;
                        AppDatabase.buildDatabase(appContext).backupDataDao().insert(backupData);
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                }
                // Reached whether the report was sent, queued or failed to build; isError is the
                // test's own outcome, not the outcome of the send.
                if (callback != null) callback.onFinished(isError);
            }
        });
        test[0].start();
    }

    /**
     * Turns the finished test into a report. It takes the times, city and host, resolves the host
     * to an IP at this moment and leaves the IP unset when the lookup fails. It then adds the
     * run's configuration, per-packet lines with error counts, the gateway ping lines and the
     * device and network details.
     */
    private ProbeReport buildReport(Context context, TestParams test) {
        ProbeReport report = new ProbeReport();
        report.setStarted(test.getStartTime());
        report.setCompleted(test.getEndTime());
        report.setUserCity(test.getCity());
        report.setServerHostname(test.getHost());
        try {
            report.setResolvedIp(InetAddress.getByName(test.getHost()).getHostAddress());
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }

        TestConfiguration configuration = new TestConfiguration();
        configuration.protocol = test.getProtocol();
        configuration.durationSec = test.getDurationSec();
        configuration.timeoutMs = test.getTimeoutMs();
        configuration.payloadLength = test.getPayloadLength();
        configuration.intervalMs = test.getInterval();
        report.setConfiguration(configuration);

        // One message per packet sent: "seq|send time|round trip ms (-1 without reply)|reply length".
        ErrorCounters errors = new ErrorCounters();
        List<String> messages = new ArrayList<>();
        PacketRecord[] results = test.getResults();
        // seq is the array index, so a null slot is skipped but still uses up its number, and a
        // null results array gives an empty message list.
        for (int seq = 0; results != null && seq < results.length; seq++) {
            PacketRecord record = results[seq];
            if (record == null) continue;
            errors.sent++;
            double rtt = -1;
            // A zero receive time means no reply: the packet counts as lost and its round trip
            // stays -1, written as "-1.000".
            if (record.receiveNanos == 0) {
                errors.lost++;
            } else {
                // Nanoseconds become milliseconds: a send at 1,000,000 ns and a receive at
                // 13,500,000 ns give 12.5 ms, written "12.500". Locale.US keeps the decimal point
                // a dot on every device.
                rtt = (record.receiveNanos - record.sendNanos) / 1e6;
            }
            messages.add(seq + "|" + record.sendTimeMillis + "|" + String.format(Locale.US, "%.3f", rtt)
                    + "|" + record.responseLength);
        }
        // sent and lost come from the loop above; the other counters are taken from the test as it
        // reports them.
        errors.invalid = test.getInvalidCount();
        errors.reconnects = test.getReconnectCount();
        errors.outOfOrder = test.getOutOfOrderCount();
        report.setErrors(errors);
        report.setMessages(messages);
        TreeMap<Integer, String> pings = test.getLatencyMap();
        List<String> pingLines = new ArrayList<>();
        if (pings != null) {
            // the ping thread may still be adding a line
            synchronized (pings) {
                pingLines.addAll(pings.values());
            }
        }
        report.setPings(pingLines);

        ProbeInfo info = new ProbeInfo();
        // Under GDPR the report carries "NONE" in place of the stored unique id.
        info.uniqueId = GdprHelper.isGdpr(context) ? "NONE" : ProbePreferences.getInstance(context).getUniqueId();
        info.appId = ProbeCommandsManager.getAppPackageName(context);
        info.version = "4.2.88-ws-1|" + ProbeCommandsManager.getAppVersion(context);
        info.device = Build.MANUFACTURER + "|" + Build.MODEL;
        info.os = Build.VERSION.RELEASE;
        info.networkType = ProbeCommandsManager.getNetworkTypeName(context);
        info.networkOperator = ProbeCommandsManager.getNetworkOperator(context);
        // With no connected access point this is an "ERROR" text rather than null, while the link
        // speed below is null in that case.
        info.bssid = ProbeCommands.getWifiBssid(context);
        info.linkSpeed = ProbeCommands.getLinkSpeed(context);
        report.setProbeInfo(info);
        return report;
    }

    /**
     * Posts a probe report (JSON) to the logA endpoint; true on HTTP 200.
     */
    public boolean sendBackupToLogA(Context context, String data) {
        // A blocking network call, so it must run off the main thread; any status other than 200,
        // and any exception, gives false.
        return ProbeCommandsManager.post(LOG_A_URL, data);
    }
}
