/*
 * Runs one network test as a WorkManager job and blocks until the test reports back. The job's
 * input Data is copied into a Bundle and handed to the test with the application context. The
 * test's callback sets one of two volatile flags, and doWork spins on them. The job succeeds only
 * when the callback reports no error before the time limit.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.akamai.AkamaiTest;
import com.bradania.android.sdk.util.AnalyticsTracker;
import com.bradania.android.sdk.util.SdkLogger;

public class AkamaiWorker extends Worker {

    // Set by the test's thread and polled by doWork's loop, hence volatile.
    private volatile boolean isError = false;
    private volatile boolean isSuccess = false;

    public AkamaiWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        SdkLogger.logMessage("AkamaiWorker::onStartJob()");

        Data data = getInputData();

        // Build the bundle before starting the test, because start receives only this bundle and
        // not the raw worker data.
        final Bundle bundle = createInputBundle(data);
        AnalyticsTracker.initTracker(getApplicationContext());

        // The callback may run on another thread; it writes exactly one of the two flags as true,
        // which is what ends the wait below.
        AkamaiTest akamaiTest = new AkamaiTest(new AkamaiTest.TestCallback() {
            @Override
            public void onFinished(boolean isError) {
                SdkLogger.logMessage("AkamaiWorker::Exit callback fired | isError = " + isError);
                AkamaiWorker.this.isError = isError;
                isSuccess = !isError;
            }
        });
        akamaiTest.start(getApplicationContext(), bundle);
        // The loop spins without sleeping, so this worker thread stays busy until a flag flips or
        // the limit passes.
        long startTimestamp = System.currentTimeMillis();
        // Busy-wait for the test callback, at most 10 minutes
        while (System.currentTimeMillis() - startTimestamp < 600000L && !isError && !isSuccess) ;
        // The logged "timeout" value compares elapsed time with 300000 ms, which is a different
        // figure from the 600000 ms loop limit.
        SdkLogger.logMessage("AkamaiWorker: FINISHED! isSuccess: " + isSuccess + " | isError: " + isError
                + " | timeout: " + (System.currentTimeMillis() - startTimestamp < 300000L));
        // If the limit passes with neither flag set, isSuccess is still false and the job fails,
        // just as it does when the callback reports an error.
        return isSuccess ? Result.success() : Result.failure();
    }

    /**
     * @param data AkamaiWorker Worker Data
     * @return Input Bundle parameters for the SDK test
     */
    private Bundle createInputBundle(@NonNull Data data) {
        Bundle bundle = new Bundle();

        if (data.getString("protocol") != null)
            bundle.putString("protocol", data.getString("protocol"));
        if (data.getString("host") != null)
            bundle.putString("host", data.getString("host"));
        if (data.getInt("sleep", -1) != -1)
            bundle.putInt("sleep", data.getInt("sleep", -1));
        if (data.getInt("testDuration", -1) != -1)
            bundle.putInt("testDuration", data.getInt("testDuration", -1));
        if (data.getInt("port", -1) != -1)
            bundle.putInt("port", data.getInt("port", -1));
        // Unlike the other keys, the two booleans are always written, with true as the value when
        // the input lacks them.
        bundle.putBoolean("tcpNoDelay", data.getBoolean("tcpNoDelay", true));
        if (data.getString("city") != null)
            bundle.putString("city", data.getString("city"));
        bundle.putBoolean("routerPing", data.getBoolean("routerPing", true));
        if (data.getInt("pingCount", -1) != -1)
            bundle.putInt("pingCount", data.getInt("pingCount", -1));
        if (data.getInt("pingTimeout", -1) != -1)
            bundle.putInt("pingTimeout", data.getInt("pingTimeout", -1));
        if (data.getInt("pingDeadline", -1) != -1)
            bundle.putInt("pingDeadline", data.getInt("pingDeadline", -1));
        if (data.getInt("pingSleep", -1) != -1)
            bundle.putInt("pingSleep", data.getInt("pingSleep", -1));

        return bundle;
    }

}
