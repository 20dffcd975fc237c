/*
 * Sends fixed-size UDP datagrams of random bytes to one address and port on its own thread until
 * another thread sets stopRequested. It counts the bytes handed to the socket and the elapsed
 * time. After the thread ends, the caller reads bytesSent, durationMs and error.
 */
package com.bradania.android.sdk.Tests.wifi;

import android.os.SystemClock;

import com.bradania.android.sdk.util.SdkLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

public class UdpUploadThread extends Thread {

    private int payloadSize;
    private int port;
    private InetAddress address;

    /**
     * Counts bytes passed to send, not bytes delivered; for a 1400-byte payload, 1000 sends give
     * 1,400,000.
     */
    public volatile long bytesSent = 0;
    public long durationMs;
    public volatile boolean stopRequested = false;
    public Exception error;

    public UdpUploadThread(InetAddress address, int port, int payloadSize) {
        this.payloadSize = payloadSize;
        this.port = port;
        this.address = address;
    }

    @Override
    public void run() {
        DatagramSocket socket = null;
        try {
            byte[] buf = new byte[payloadSize];

            Random rnd = new Random();
            rnd.nextBytes(buf);

            socket = new DatagramSocket();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);

            long start = SystemClock.elapsedRealtime();

            // Keep sending fresh random payloads until a stop is requested
            while (!stopRequested) {
                Random r = new Random();
                r.nextBytes(buf);
                packet.setData(buf);
                socket.send(packet);

                bytesSent += payloadSize;
            }

            // Stays at 0 when an exception ends the loop, and in that case error holds the cause.
            durationMs = SystemClock.elapsedRealtime() - start;

        } catch (Exception ex) {
            error = ex;
            SdkLogger.logThrowable(ex);
        } finally {
            // The socket is still null if the buffer allocation or socket creation threw.
            if (socket != null) socket.close();
        }
    }
}
