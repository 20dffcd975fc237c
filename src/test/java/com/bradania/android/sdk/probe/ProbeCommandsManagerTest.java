package com.bradania.android.sdk.probe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeCommandsManagerTest {

    // A remote ping command as ConfigJobHelper builds it, run off the main thread like ConfigWorker does.
    @Test
    public void pingCommandMeasuresLoopback() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ByteConverter converter = new ByteConverter();
        converter.payload = "PROBE|id=7<CMD>PING|host=127.0.0.1|count=3|interval=300|";
        converter.target = "logc";
        converter.timeout = 60;
        String[] result = new String[1];
        Thread t = new Thread(() -> result[0] = ProbeCommandsManager.runCommand(RuntimeEnvironment.getApplication(), converter));
        t.start();
        t.join();
        assertTrue(result[0], result[0].startsWith("PROBE|id=7|type=PING|host=127.0.0.1|ip=127.0.0.1|sent=3|received=3|"));
        assertEquals(3, result[0].replaceAll(".*\\|rtts=([^|]*)\\|.*", "$1").split(",").length);
        assertFalse(result[0].contains("RETRY"));
    }
}
