/*
 * Adds nothing to ProbeTest; it only passes the callback to the parent constructor.
 */
package com.bradania.android.sdk.akamai;

/**
 * The name AkamaiWorker and BackupWorker use for the probe test orchestrator, ProbeTest.
 */
public class AkamaiTest extends ProbeTest {

    public AkamaiTest(TestCallback callback) {
        super(callback);
    }
}
