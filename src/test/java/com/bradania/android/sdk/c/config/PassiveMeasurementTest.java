/*
 * Checks that a configured maxWorkerSessionTime applies only when the app's package is in appIds;
 * for any other app, getMaxWorkerSessionTime gives 540 instead of the configured 120.
 */
package com.bradania.android.sdk.c.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PassiveMeasurementTest {

    @Test
    public void configuredValuesApplyOnlyToListedApps() {
        Context c = RuntimeEnvironment.getApplication();
        String listed = "{\"maxWorkerSessionTime\":120,\"appIds\":[\"" + c.getPackageName() + "\"]}";
        assertEquals(120, new Gson().fromJson(listed, PassiveMeasurement.class).getMaxWorkerSessionTime(c));
        String other = "{\"maxWorkerSessionTime\":120,\"appIds\":[\"other.app\"]}";
        // The config is the same except for appIds, so the 540 comes only from the package not
        // being listed.
        assertEquals(540, new Gson().fromJson(other, PassiveMeasurement.class).getMaxWorkerSessionTime(c));
    }
}
