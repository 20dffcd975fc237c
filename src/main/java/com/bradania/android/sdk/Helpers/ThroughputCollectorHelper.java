/*
 * Estimates device-wide download and upload rates in megabits per second from the TrafficStats
 * byte counters, on one background thread that start launches and stop ends. Each pass of about
 * 200 ms turns the counter change into a rate. While startCollecting is in force, that raw rate is
 * buffered for drainRxSamples and drainTxSamples. Every rate also feeds a smoothing filter that
 * publishes rxSpeed and txSpeed only once the rate holds steady; otherwise the getters return -1.
 * Callers and the thread share the sample buffers and isCollecting under the instance lock, and
 * only the thread and stop write the volatile speeds.
 */
package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;

import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.c.config.Config;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.ArrayList;
import java.util.List;

public class ThroughputCollectorHelper {
    /**
     * Created lazily by getInstance, so every caller shares one collector.
     */
    private static ThroughputCollectorHelper instance;
    private Thread thread = null;
    private Config config = null;
    private Context context = null;
    private Location location = null;

    /**
     * Smoothed rate in megabits per second, or -1 while no steady value exists or the thread is
     * not running.
     */
    private volatile double rxSpeed = -1;
    private volatile double txSpeed = -1;
    /**
     * Raw per-pass rates, buffered only while isCollecting is true and emptied by the drain
     * methods and by stopCollecting.
     */
    private volatile List<Double> rxSamples = new ArrayList<>();
    private volatile List<Double> txSamples = new ArrayList<>();
    /**
     * The measuring thread reads this and startCollecting/stopCollecting write it, each under the
     * instance lock.
     */
    private boolean isCollecting = false;

    private ThroughputCollectorHelper() {
    }

    private void startMeasuring() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holds the test type seen at the end of the previous pass, so each pass can
                    // detect a switch.
                    boolean isActiveTestRunning = PassiveMeasurementsService.activeTestRunning;

                    //getting limits from config
                    double activeTestLimit = 30;
                    // Both tolerances default to 30 percent and are replaced only when the config
                    // and its passive-measurement settings are present.
                    double nonActiveTestLimit = 30;
                    // A failure fetching the config is only logged, and the defaults stay. The
                    // limits are read once per thread start, so later config changes apply only
                    // after stop and a fresh start.
                    try {
                        config = ConfigJobHelper.getConfig(context, location);
                        if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                            activeTestLimit = config.getSettings().getPassiveMeasurement().getThroughputLimitForActiveTests(context);
                            nonActiveTestLimit = config.getSettings().getPassiveMeasurement().getThroughputLimitForNonActiveTests(context);
                        }
                    } catch (Exception ex) {
                        SdkLogger.logThrowable(ex);
                    }

                    // rxList and txList hold the last five raw rates, and the AverageValues lists
                    // hold successive window averages for as long as they stay within the
                    // tolerance.
                    List<Double> rxList = new ArrayList<>();
                    List<Double> txList = new ArrayList<>();
                    List<Double> rxAverageValuesList = new ArrayList<>();
                    List<Double> txAverageValuesList = new ArrayList<>();

                    // Check if the thread is interrupted, if not, continue measuring
                    while (!Thread.interrupted()) {
                        long startTime = System.currentTimeMillis();
                        double startRx = getTotalRxMB();
                        double startTx = getTotalTxMB();

                        // Set update period with sleep
                        Thread.sleep(200);
                        // Get actual sleep duration
                        long sleepTime = System.currentTimeMillis() - startTime;
                        double endRx = getTotalRxMB();
                        double endTx = getTotalTxMB();

                        // The change in MB times 8, divided by the elapsed seconds, gives megabits
                        // per second: 0.5 MB over 250 ms gives 0.5*8/0.25 = 16. Using the measured
                        // elapsed time rather than the nominal 200 ms allows for late wake-ups.
                        double lastDownloadValue = (endRx - startRx) * 8 / (sleepTime / 1000d);
                        double lastUploadValue = (endTx - startTx) * 8 / (sleepTime / 1000d);

                        // Raw readings are buffered only between startCollecting and
                        // stopCollecting; the smoothed rate is tracked either way. The lock is the
                        // one the drain and stop calls hold.
                        synchronized (ThroughputCollectorHelper.this) {
                            if (isCollecting) {
                                // Add the last values to the lists
                                rxSamples.add(lastDownloadValue);
                                txSamples.add(lastUploadValue);
                            }
                        }

                        // Set limit levels in percentages
                        double EPSILON = (PassiveMeasurementsService.activeTestRunning ? activeTestLimit : nonActiveTestLimit) / 100d;

                        // Clear the lists to collect new values if the test type changed
                        if (isActiveTestRunning != PassiveMeasurementsService.activeTestRunning) {
                            // A switch changes the tolerance, so the stable run restarts. This
                            // pass skips the check below and leaves the speed as it was, and the
                            // speed reads -1 from the next pass.
                            rxAverageValuesList.clear();
                            txAverageValuesList.clear();
                        }

                        // Modify and add the last received value to a list.
                        // Then actualize the list to contain dedicated number of the last values
                        rxList.add(lastDownloadValue);
                        // For the first four passes the window holds fewer than five rates, and
                        // the average covers what exists.
                        if (rxList.size() > 5) {
                            rxList.remove(0);
                        }

                        double averageValue = average(rxList);
                        // Saving new average value of the last N values
                        if (!rxAverageValuesList.isEmpty()) {
                            // Compare the saved average value to the new one.
                            // If the difference exceeds the limit, clear the list to start collecting again
                            double storedAverage = average(rxAverageValuesList);
                            // Relative drift test: with EPSILON 0.3 and a stored average of 10, a
                            // window average of 14 gives 0.4 and restarts the run, while 12 gives
                            // 0.2 and extends it. With a stored average of 0, any positive value
                            // gives infinity and restarts the run, while 0 gives NaN, which
                            // compares false and keeps the run.
                            if (Math.abs(averageValue - storedAverage) / storedAverage > EPSILON)
                                rxAverageValuesList.clear();

                            // The count is checked before the current average is added. After a
                            // restart the first value therefore appears on the sixth pass, about
                            // 1.2 s later.
                            if (rxAverageValuesList.size() >= 5)
                                rxSpeed = average(rxAverageValuesList);
                            if (rxAverageValuesList.size() < 5)
                                rxSpeed = -1;
                        }
                        // The current average joins the baseline for the next pass, and after a
                        // clear it becomes the first entry.
                        rxAverageValuesList.add(averageValue);

                        // Do the same for TX
                        txList.add(lastUploadValue);
                        if (txList.size() > 5) {
                            txList.remove(0);
                        }

                        averageValue = average(txList);
                        if (!txAverageValuesList.isEmpty()) {

                            double storedAverage = average(txAverageValuesList);
                            if (Math.abs(averageValue - storedAverage) / storedAverage > EPSILON) {
                                txAverageValuesList.clear();
                            }

                            if (txAverageValuesList.size() >= 5)
                                txSpeed = average(txAverageValuesList);
                            if (txAverageValuesList.size() < 5)
                                txSpeed = -1;
                        }
                        txAverageValuesList.add(averageValue);

                        isActiveTestRunning = PassiveMeasurementsService.activeTestRunning;
                    }
                } catch (InterruptedException e) {
                    // When thread is interrupted, the values are reset below for the next use of Helper
                } catch (Exception ex) {
                    SdkLogger.logThrowable(ex);
                    SdkLogger.logException(ex);
                }
                // Reached after an interrupt and after any logged exception, so an ended thread
                // leaves -1 rather than a stale speed.
                rxSpeed = -1;
                txSpeed = -1;

            }
        });

        thread.start();
    }

    private double getTotalRxMB() {
        // Total bytes received since boot, in units of 10^6 bytes; only the difference between two
        // reads is used.
        return TrafficStats.getTotalRxBytes() / 1E06;
    }

    private double getTotalTxMB() {
        return TrafficStats.getTotalTxBytes() / 1E06;
    }

    public synchronized double getRxSpeed() {
        return rxSpeed;
    }

    public synchronized double getTxSpeed() {
        return txSpeed;
    }

    public synchronized void startCollecting() {
        this.isCollecting = true;
    }

    /**
     * Any buffered samples not yet drained are discarded.
     */
    public synchronized void stopCollecting() {
        this.isCollecting = false;
        rxSamples.clear();
        txSamples.clear();
    }

    /**
     * The copy and the clear happen under the same lock the thread appends with, so each sample is
     * returned by exactly one drain and none slips in between.
     */
    public synchronized List<Double> drainRxSamples() {
        List<Double> list = new ArrayList<>(rxSamples);
        rxSamples.clear();
        return list;
    }

    public synchronized List<Double> drainTxSamples() {
        List<Double> list = new ArrayList<>(txSamples);
        txSamples.clear();
        return list;
    }

    /**
     * The thread ends at its next sleep or loop check and resets the speeds itself; resetting them
     * here as well makes the getters read -1 at once. The collection flag and the buffered samples
     * are left unchanged.
     */
    public void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        rxSpeed = -1;
        txSpeed = -1;
    }

    /**
     * Creates the instance on the first call, checking again under the class lock.
     */
    public static ThroughputCollectorHelper getInstance() {
        if (instance == null) {
            synchronized (ThroughputCollectorHelper.class) {
                if (instance == null) {
                    instance = new ThroughputCollectorHelper();
                }
            }
        }
        return instance;
    }

    public void start(Context context, Location loc) {
        this.context = context;
        this.location = loc;
        // A running thread is left alone. Context and location are still replaced, but that thread
        // has already read its config with the earlier values.
        if (thread != null && thread.getState() != Thread.State.TERMINATED) {
            SdkLogger.logMessage("! ThroughputCollectorHelper:: WORKING mode... No need to re-start");
        } else {
            startMeasuring();
        }
    }

    /**
     * Arithmetic mean: null or empty gives 0, and a negative or NaN mean is clamped to 0, which
     * can produce the zero baseline in the drift test.
     */
    private double average(List<Double> list) {
        double result = 0;
        if (list != null && !list.isEmpty()) {
            double sum = 0.0;
            for (double item : list) {
                sum = sum + item;
            }
            result = sum / list.size();
            if (!(result >= 0)) result = 0;
        }
        return result;
    }

}
