/*
 * Sends a chunked HTTP POST of random text on a worker thread and counts the bytes written, so
 * another thread can poll transferredBytes and end the upload with stopRequested. run opens the
 * connection and writes one fixed 4 KB buffer over and over. It stops at the byte cap, on a stop
 * request or on an I/O error, and never reads the response. finished is set once the connection is
 * closed, whatever the outcome.
 */
package com.bradania.android.sdk.speedtest2;

import com.bradania.android.sdk.util.SdkLogger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

public class UploadWorkerThread extends Thread {

    /**
     * Shared by all workers; it is used only to build the payload, once per run.
     */
    private static SecureRandom random = new SecureRandom();
    private int workerId;
    private String url;
    private boolean finished = false;
    public volatile long transferredBytes = 0;
    // When set to true, the write loop stops
    public volatile Boolean stopRequested = false;

    public UploadWorkerThread(int workerId, String url) {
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
            SdkLogger.logMessage("UploadWorkerThread START -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

            SdkLogger.logFormatted("run:Start:%d:%s", workerId, url);

            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            connection.setRequestMethod("POST");

            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);

            // With chunked streaming each 4096-byte chunk goes out as it is written, instead of
            // the whole body being buffered to learn its length.
            connection.setChunkedStreamingMode(4096);

            connection.setRequestProperty("Connection", "close");

            try {
                final OutputStream connectionStream = connection.getOutputStream();
                SdkLogger.logFormatted("Connected:%d:%s", workerId, url);
                String randomString = randomString(4096);
                byte[] randomData = randomString.getBytes();
                transferredBytes = 0;
                long startTime = System.currentTimeMillis();
                // The cap is 200 * 1024 * 1024 = 209,715,200 bytes, reached after 51,200 writes of
                // 4096 bytes if no stop comes first.
                while (transferredBytes < 200 * 1024 * 1024) {
                    connectionStream.write(randomData, 0, 4 * 1024);
                    connectionStream.flush();

                    // Counted only after write and flush return; the stop flag is checked only
                    // after a write completes.
                    transferredBytes += 4 * 1024;

                    if (stopRequested) {
                        long elapsedMs = System.currentTimeMillis() - startTime;
                        SdkLogger.logFormatted("run:Break:%d:%s|%d", workerId, url, elapsedMs);
                        break;
                    }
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
        SdkLogger.logMessage("UploadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

    }

    /**
     * Draws len characters from the 62-symbol alphanumeric alphabet. All of them are ASCII, so
     * getBytes yields exactly len bytes, which matches the 4 * 1024 written per loop.
     */
    private String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < len; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

}
