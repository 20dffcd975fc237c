/*
 * Measures round trips over one TCP connection. A sender writes a small numbered packet every
 * sleep interval for the test duration, and a receiver matches each reply by sequence number to
 * the sample recorded when that packet was sent. run connects, starts the receiver and waits until
 * it is alive, starts a PingThread to the Wi-Fi gateway alongside, then runs the sender and joins
 * it. When a write fails, the sender reconnects and starts a fresh receiver; the socket, streams,
 * samples array and counters are fields shared by these threads.
 */
package com.bradania.android.sdk.akamai;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.probe.model.PacketRecord;
import com.bradania.android.sdk.util.AnalyticsTracker;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

public class TcpTestThread extends Thread implements ProbeTest.TestParams {

    /**
     * Every packet begins with 8 bytes: a 4-byte sequence number, a 2-byte type and a 2-byte
     * payload length, all little-endian.
     */
    private final int headerLength = 8;

    private String host;
    private int port;
    private int durationSec;
    private int timeoutMs;
    private int sleepMs;
    private String city;
    /**
     * Cleared by run after the sender finishes; each receiver checks it before reading the next
     * packet.
     */
    private volatile boolean running;
    private short payloadLength;

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ProbeTest.TestCallback listener;
    /**
     * Indexed by sequence number; slot 0 is never filled because numbering starts at 1.
     */
    private PacketRecord[] samples;

    /**
     * Null means the key was absent from the Bundle, so the socket's default TCP_NODELAY setting
     * is left unchanged.
     */
    private Boolean tcpNoDelay = null;

    /**
     * The sender and receiver threads update these counters without locking, and the getters read
     * them after the test.
     */
    private int invalidCount;
    private int outOfOrderCount;
    private int reconnectCount;
    private int lostCount;

    private long startTime;
    private long endTime;

    private PingThread pingThread;

    public TcpTestThread(Context context, Bundle params, ProbeTest.TestCallback listener) {
        this.timeoutMs = 10000;
        this.running = true;
        this.invalidCount = 0;
        this.outOfOrderCount = 0;
        this.reconnectCount = 0;
        this.lostCount = 0;

        this.listener = listener;

        // Without a Bundle, only the counters and the listener are set; host, samples and
        // pingThread stay null.
        if (params == null) return;

        context = context.getApplicationContext();

        this.host = params.getString("host", "us-east-1.probe.example");
        this.port = params.getInt("port", 9999);
        this.durationSec = params.getInt("testDuration", 120);
        this.sleepMs = params.getInt("sleep", 200);
        this.payloadLength = params.getShort("payloadLength", (short) 47);
        if(params.containsKey("tcpNoDelay"))
            this.tcpNoDelay = params.getBoolean("tcpNoDelay", true);
        this.city = params.getString("city", "");

        // One slot per expected send plus 100 spare: 120 s at 200 ms gives 600 + 100 = 700 slots.
        // sleep must not be zero, or this division throws ArithmeticException.
        int length = (durationSec * 1000) / sleepMs;
        this.samples = new PacketRecord[length + 100];

        // Writes into the caller's Bundle so PingThread runs for the test time plus the timeout:
        // 120 s and 10000 ms give a count of 130 and a deadline of 130000 ms.
        params.putInt("pingCount", durationSec + (timeoutMs / 1000));
        params.putInt("pingDeadline", (durationSec * 1000) + timeoutMs);
        this.pingThread = new PingThread(context, params);

        AnalyticsTracker.initTracker(context.getApplicationContext());
        AnalyticsTracker.sendEvent("TCP_started", getCity() + "|" + getHost());
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public void run() {
        try {
            startTime = System.currentTimeMillis();
            SdkLogger.logMessage("AkamaiTCPTest::STARTED!");
            socket = new Socket();
            // A linger of 0 makes close reset the connection at once and drop unsent data, instead
            // of closing gracefully.
            socket.setSoLinger(true, 0);
            // Each read blocks for at most timeoutMs; a longer silence throws in the receiver,
            // which then closes its socket and stops.
            socket.setSoTimeout(timeoutMs);
            if(tcpNoDelay != null)
                socket.setTcpNoDelay(tcpNoDelay);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            Thread receiverThread = new ReceiverThread();
            receiverThread.start();

            // Ensures the receiver is running before the ping and the first packet start.
            while (!receiverThread.isAlive()) {
                SdkLogger.logMessage("Waiting for ReceiverThread...");
                CommonUtils.sleep(100);
            }

            pingThread.start();
            Thread senderThread = new SenderThread();
            senderThread.start();
            // Blocks until the sender's loop and its final timeoutMs wait are over; only then are
            // the ping and the receiver told to stop.
            senderThread.join();
            pingThread.stopPing();
            running = false;
            endTime = System.currentTimeMillis();
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        } finally {
            try {
                // Closes whichever socket the field holds now, which after reconnects is the
                // latest one.
                if (socket != null) socket.close();
            } catch (IOException e) {
                SdkLogger.logThrowable(e);
            }
            if(pingThread != null) pingThread.stopPing();
            // endTime is set only when the test ran to its end; an exception reports an error.
            if (listener != null) listener.onFinished(endTime == 0);
        }
    }

    class SenderThread extends Thread {

        @Override
        public void run() {
            SdkLogger.logMessage("SenderThread working...");

            try {
                // Fixed-size packet of header plus payload, with the payload left zero-filled: 8 +
                // 47 = 55 bytes by default.
                ByteBuffer buffer = ByteBuffer.allocate(headerLength + payloadLength);
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                byte[] header = {'N', 'Q'};

                ((Buffer) buffer).position(4);
                // Bytes 4 and 5 hold the fixed two-character tag and bytes 6 and 7 hold the
                // payload length; these never change, so they are written once before the loop.
                buffer.put(header);

                ((Buffer) buffer).position(6);
                buffer.putShort(payloadLength);

                outputStream = socket.getOutputStream();

                // Sending stops at this time; 120 s with 200 ms sleeps is about 600 packets, and
                // the samples length below also caps the count.
                long stopTime = System.currentTimeMillis() + (durationSec * 1000);
                int seq = 0;

                while (System.currentTimeMillis() < stopTime) {
                    seq++;

                    try {
                        // Stops before indexing past the array: with 700 slots, the last sequence
                        // number sent is 699.
                        if (seq >= samples.length) break;

                        ((Buffer) buffer).position(0);
                        // Only the first four bytes change for each packet, overwriting the
                        // previous sequence number.
                        buffer.putInt(seq);

                        PacketRecord sample = new PacketRecord();
                        sample.sendTimeMillis = System.currentTimeMillis();
                        sample.sendNanos = System.nanoTime();
                        // The sample is stored before the write, so a failed write leaves a sample
                        // with send times and no receive time unless a reply with that number
                        // arrives.
                        samples[seq] = sample;
                        outputStream.write(buffer.array());
                    } catch (Exception e) {
                        // keep reconnecting until a socket is up or the test time is over
                        do {
                            SdkLogger.logMessage("@ TCP ERROR: " + e.getMessage());
                            // Counts every attempt, so one outage that needs three tries adds
                            // three.
                            reconnectCount++;
                            try {
                                // Closing the old socket makes the old receiver's blocked read
                                // throw, which ends that receiver.
                                if (socket != null) socket.close();
                            } catch (IOException ioe) {
                                SdkLogger.logThrowable(ioe);
                            }
                            socket = null;

                            try {
                                SdkLogger.logMessage("Reconnecting...");
                                socket = new Socket();
                                if(tcpNoDelay != null)
                                    socket.setTcpNoDelay(tcpNoDelay);
                                socket.setSoLinger(true, 0);
                                socket.setSoTimeout(timeoutMs);
                                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                                outputStream = socket.getOutputStream();
                                inputStream = socket.getInputStream();

                                // A new receiver captures the new socket as its own; the loop
                                // waits until it is alive.
                                Thread receiverThread = new ReceiverThread();
                                receiverThread.start();

                                while (!receiverThread.isAlive()) {
                                    SdkLogger.logMessage("Waiting for ReceiverThread...");
                                    CommonUtils.sleep(100);
                                }

                                SdkLogger.logMessage("Reconnecting...done");
                            } catch (UnknownHostException uhe) {
                                SdkLogger.logThrowable(uhe);
                                // An unresolvable host waits timeoutMs before the next try.
                                CommonUtils.sleep(timeoutMs);
                                socket = null;
                            } catch (Exception ex) {
                                SdkLogger.logThrowable(ex);
                                // Any other failure retries at once, with no wait.
                                socket = null;
                            }
                        } while (socket == null && System.currentTimeMillis() < stopTime);
                    }

                    // Paces sends by sleepMs after each packet, including after a reconnect; the
                    // write time adds to the gap.
                    CommonUtils.sleep(sleepMs);
                }

                // Waits one timeout after the last send so late replies can still be matched
                // before run clears running.
                CommonUtils.sleep(timeoutMs);
            } catch (Exception e) {
                SdkLogger.logThrowable(e);
            }
        }
    }

    class ReceiverThread extends Thread {

        // The socket this reader was started for; a reconnect replaces the shared field.
        private final Socket own = socket;

        @Override
        public void run() {
            try {
                SdkLogger.logMessage("ReceiverThread working...");

                inputStream = own.getInputStream();

                // One buffer serves header and payload: the header is parsed before the payload
                // reads overwrite it from index 0.
                byte[] packet = new byte[1024];
                int bytesRead = 0;

                // Local to this receiver, so a receiver started after a reconnect begins again
                // from 0.
                int highestReceivedSeqNo = 0;

                while (running) {

                    int totalBytesRead = 0;

                    // header: sequence number, response type, payload length
                    while (totalBytesRead < headerLength) {
                        // read may return fewer bytes than asked, so this loops until all 8 header
                        // bytes are in.
                        bytesRead = inputStream.read(packet, totalBytesRead, (headerLength - totalBytesRead));

                        if (bytesRead == -1) break;

                        totalBytesRead += bytesRead;
                    }

                    // -1 means the peer closed the stream, and the receiver stops.
                    if (bytesRead == -1) break;

                    ByteBuffer bb = ByteBuffer.wrap(packet);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    int sn = bb.getInt();
                    short responseType = bb.getShort();
                    // A zero or negative length skips the payload loop; bytesRead then keeps its
                    // last header value, so the check below does not see a false end of stream.
                    short sizeLeft = bb.getShort();

                    int payloadBytesRead = 0;
                    while (payloadBytesRead < sizeLeft) {
                        // Discards the payload in chunks of at most 1024 bytes; a 47-byte payload
                        // takes one read if it has fully arrived.
                        bytesRead = inputStream.read(packet, 0, Math.min(packet.length, sizeLeft - payloadBytesRead));
                        if (bytesRead == -1) break;
                        payloadBytesRead += bytesRead;
                    }
                    if (bytesRead == -1) break;
                    // Taken after the whole payload is read, so the round trip includes its
                    // transfer.
                    long receiveNanos = System.nanoTime();

                    // A reply counts only if it has the expected type and a sequence number inside
                    // the array; anything else is counted as invalid.
                    if ((responseType == 0x414E) && (sn >= 0) && (sn < samples.length)) {
                        PacketRecord sample = samples[sn];

                        if (sample != null) {
                            sample.responseLength = sizeLeft;
                            sample.receiveNanos = receiveNanos;
                            samples[sn] = sample;

                            // For example, replies 5 then 3 add one out-of-order; a repeated 5
                            // equals the highest, so it is not counted but overwrites the receive
                            // time.
                            if (highestReceivedSeqNo > sn) {
                                outOfOrderCount++;
                            } else {
                                highestReceivedSeqNo = sn;
                            }

                        } else {
                            // No packet was sent with that number, for example 0.
                            invalidCount++;
                        }
                    } else {
                        invalidCount++;
                    }
                }
            } catch (Exception e) {
                // Reached on a read timeout or when the socket is closed by a reconnect or by run;
                // this receiver closes only its own socket.
                SdkLogger.logMessage(e.getMessage());

                try {
                    own.close();
                } catch (Exception e2) {
                    SdkLogger.logMessage(e2.getMessage());
                }
            }

            SdkLogger.logMessage("ReceiverThread stopped");
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public Integer getDurationSec() {
        return durationSec;
    }

    @Override
    public Integer getTimeoutMs() {
        return timeoutMs;
    }

    @Override
    public Integer getPayloadLength() {
        return (int) payloadLength;
    }

    @Override
    public Integer getInterval() {
        return sleepMs;
    }

    @Override
    public Integer getInvalidCount() {
        return invalidCount;
    }

    @Override
    public Integer getReconnectCount() {
        return reconnectCount;
    }

    @Override
    public Integer getNetworkType() {
        return 0;
    }

    @Override
    public Integer getLostCount() {
        return lostCount;
    }

    @Override
    public PacketRecord[] getResults() {
        // Returns the array itself, including null slots for numbers never sent.
        return samples;
    }

    @Override
    public Integer getOutOfOrderCount() {
        return outOfOrderCount;
    }

    @Override
    public TreeMap<Integer, String> getLatencyMap() {
        // Delegates to PingThread, so this is null if the ping did not start or routerPing was
        // false.
        return pingThread.getResults();
    }

    @Override
    public String getProtocol() {
        return "TCP";
    }
}
