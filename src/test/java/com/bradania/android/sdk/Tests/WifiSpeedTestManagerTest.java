/*
 * Runs one Wi-Fi speed test (startTest with 4) against SdkHost's stub and checks four things: the
 * callback order, the result's transferred MB and router latency, the datagram count the stub's
 * UDP sink recorded on port 5000, and the /logw upload with its BSSID.
 */
package com.bradania.android.sdk.Tests;

import static com.bradania.android.sdk.SdkHost.received;
import static com.bradania.android.sdk.SdkHost.waitFor;
import static org.junit.Assert.*;

import android.app.Application;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.SdkHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiSpeedTestManagerTest {

    // Gateway ping, UDP datagrams to the gateway's port 5000 (the stub's sink), result, then /logw.
    @Test
    public void udpToGatewayThenLogUpload() throws Exception {
        Application app = SdkHost.setUp(true);
        List<String> events = new ArrayList<>();
        WifiSpeedTestResult[] result = new WifiSpeedTestResult[1];
        // A reflection proxy records every WifiSpeedTestListener callback by name and keeps the
        // onTestFinished argument.
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener((WifiSpeedTestListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WifiSpeedTestListener.class}, (proxy, m, args) -> {
                    events.add(m.getName());
                    if (m.getName().equals("onTestFinished")) result[0] = (WifiSpeedTestResult) args[0];
                    return null;
                }));
        BradaniaSDK.WifiSpeedTest.startTest(app, 4);
        // Ends on a result or on any callback named with Error or Interrupted; in that case the
        // order check below fails and shows the events.
        assertTrue(waitFor(() -> result[0] != null || events.toString().matches(".*(Error|Interrupted).*"), 30));
        assertEquals("[onTestStarted, onPingStarted, onPingFinished, onTestProgress, onTestFinished]",
                new LinkedHashSet<>(events).toString().replace(", onTestWarning", ""));
        assertTrue(result[0].getTransferredMb() > 0 && result[0].getRouterLatency() > 0);
        // The stub's first udp:5000 record is a number, and a value above zero means datagrams
        // reached the sink.
        assertTrue(Long.parseLong(received("udp:5000").get(0)) > 0);
        assertTrue(waitFor(() -> !received("/logw").isEmpty(), 60));
        String log = received("/logw").get(0);
        // Pulls the transferredMb figure (digits, dots and E for scientific notation) out of the
        // log text; if the field is absent, replaceAll returns the whole log and parseDouble
        // throws.
        double mb = Double.parseDouble(log.replaceAll(".*transferredMb=([0-9.E]+).*", "$1"));
        assertTrue(log, mb > 0 && log.contains("\"BSSID\":\"" + SdkHost.BSSID + "\""));
    }
}
