/*
 * A mutable holder with no Gson names, whose two nanoTime values compare only with each other,
 * never with sendTimeMillis.
 */
package com.bradania.android.sdk.probe.model;

/**
 * One TCP probe packet: when it was sent (wall clock and nanoTime), when its reply was read
 * (nanoTime, 0 without a reply) and the reply's payload length.
 */
public class PacketRecord {
    public long sendTimeMillis;
    public long sendNanos;
    public long receiveNanos;
    public int responseLength;
}
