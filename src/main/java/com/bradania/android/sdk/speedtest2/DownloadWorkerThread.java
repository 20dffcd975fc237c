/*
 * Streams an HTTP GET body on a worker thread and only counts the bytes, so another thread can
 * poll transferredBytes and end the download with stopRequested. run sends the request, appends
 * the CF-Cache-Status response header to the shared ProbeCommands.cachedCloudflareInfo string,
 * then reads until the body ends or a stop is requested. If the body ends first, run calls itself
 * again on a changed URL, so the worker keeps downloading until stopped. finished is set once the
 * connection is closed, whether the read ended normally or by an exception.
 */
package com.bradania.android.sdk.speedtest2;

import com.bradania.android.sdk.probe.ProbeCommands;
import com.bradania.android.sdk.util.SdkLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class DownloadWorkerThread extends Thread {

    private int workerId = 0;
    private String url = "";
    private boolean finished = false;
    /**
     * Only the worker thread writes this, so the += is not raced; volatile lets a reader on
     * another thread see each update between reads.
     */
    public volatile long transferredBytes = 0;
    // When set to true, the read loop stops and no new request is started
    public volatile Boolean stopRequested = false;

    public String cfCacheStatus = "";

    public DownloadWorkerThread(int workerId, String url) {
        this.workerId = workerId;
        this.url = url;
        this.stopRequested = false;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        try {

            SdkLogger.logMessage("DownloadWorkerThread START -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

            SdkLogger.logFormatted("run:Start:%d:%s", workerId, url);

            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(false);

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            connection.setRequestMethod("GET");

            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);

            connection.setRequestProperty("Connection", "close");

            try {
                // Reading a header makes the connection send the request, so this runs before
                // getInputStream. Non-empty values are appended with a ';' separator: two workers
                // seeing X and Y leave "X;Y;" in the shared string.
                cfCacheStatus = connection.getHeaderField("CF-Cache-Status");
                if (cfCacheStatus != null && !cfCacheStatus.isEmpty()) {
                    ProbeCommands.cachedCloudflareInfo += cfCacheStatus + ";";
                }
                SdkLogger.logMessage("CF-Cache-Status: " + cfCacheStatus);
            } catch (Exception e) {
                SdkLogger.logThrowable(e);
            }

            try {
                final InputStream connectionStream = connection.getInputStream();
                SdkLogger.logFormatted("Connected:%d:%s", workerId, url);
                byte[] buffer = new byte[4096];
                int bytesRead;
                long startTime = System.currentTimeMillis();
                // Each read returns up to 4096 bytes. The stop flag is checked only after a read
                // returns, so a stop can wait up to the 5000 ms read timeout, and a timeout ends
                // up in the catch below.
                while ((bytesRead = connectionStream.read(buffer)) != -1) {
                    transferredBytes += bytesRead;

                    if (stopRequested) {
                        SdkLogger.logFormatted("run:Break:%d:%s|%d", workerId, url, (System.currentTimeMillis() - startTime));
                        break;
                    }
                }

                // The stream ended before a stop was requested: download again with a changed URL
                if (!stopRequested) {
                    // Appends a random number from 0 to 99, so the URL grows by one or two digits
                    // each round, and each round is another nested run call on the same stack.
                    url += (new Random().nextInt(100));
                    SdkLogger.logFormatted("!!! run RECURSIVE CALL %d|%s", workerId, url);
                    run();
                }
            } catch (Exception e) {
                SdkLogger.logThrowableFormatted(e, "run:%d", workerId);
            } finally {
                connection.disconnect();
                finished = true;
            }
        } catch (Exception e1) {
            SdkLogger.logThrowableFormatted(e1, "run:%d", workerId);
        }

        SdkLogger.logFormatted("run:Stop:%d:%s", workerId, url);
        SdkLogger.logMessage("DownloadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

    }
}
