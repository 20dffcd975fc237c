/*
 * Checks that a push message from the SDK's own sender runs its probe command, while one from
 * another sender is ignored. Both pushes go through BradaniaSDK.Probe.sendMessage. The test then
 * polls the SDK's Room backup table until a "logC" row appears. That row must carry the id=7
 * command's error result and nothing from id=8.
 */
package com.bradania.android.sdk.Services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;

import com.bradania.android.sdk.BradaniaSDK;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProbeFirebaseMessagingServiceTest {

    /** A command pushed by the SDK's sender runs (another sender's is dropped); its log endpoint (target) does not take it, so the result is kept for BackupWorker. */
    @Test
    public void pushedCommandRunsAndItsResultIsKept() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Bundle push = new Bundle();
        // The sender ID comes from the SDK itself, so this push passes the sender check.
        push.putString("from", BradaniaSDK.Probe.getSenderID());
        push.putString("payload", "PROBE|id=7<CMD>NOOP|");
        push.putString("target", "unserved");
        // The command's timeout is passed as a string.
        push.putString("timeout", "5");
        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage(push));
        // The same Bundle is reused, so the second push keeps the first's target and timeout and
        // differs only in sender and payload.
        push.putString("from", "another-sender");
        push.putString("payload", "PROBE|id=8<CMD>NOOP|");
        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage(push));
        AtomicReference<String> row = new AtomicReference<>();
        // Polls up to 900 times with a 100 ms sleep, roughly 90 s at most, and stops as soon as a
        // row was found.
        for (int i = 0; i < 900 && row.get() == null; i++) {
            // Each poll reads the table on a fresh thread and joins it before sleeping, so reads
            // never overlap.
            Thread t = new Thread(() -> {
                for (BackupData b : AppDatabase.buildDatabase(app).backupDataDao().getAll())
                    if (b.type.equals("logC")) row.accumulateAndGet(b.data, (x, y) -> x == null ? y : x + y);
            });
            t.start();
            t.join();
            Thread.sleep(100);
        }
        // The concatenated row data doubles as the failure message. NOOP is expected to come back
        // as an unknown command.
        assertTrue(row.get(), row.get().contains("PROBE|id=7|type=NOOP|ERROR=unknown command") && !row.get().contains("id=8"));
    }
}
