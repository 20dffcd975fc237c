/*
 * Value held for one engine node: its address, the time it was seen and the end of its lease. It
 * offers checks for a missing or all-zero address and for a lapsed lease.
 */
package api.client;

import com.renledex.android.fing.engine.model.net.Ip4Address;
import com.renledex.android.fing.engine.model.net.IpAddress;

/**
 * The engine's node for this device on the network being probed: its address, when it was seen,
 * and when its address lease ends (0: no known end).
 */
public class NetworkNode {
    private final IpAddress address;
    private final long timestamp;
    private final long expiresAt;

    public NetworkNode(IpAddress address, long timestamp, long expiresAt) {
        this.address = address;
        this.timestamp = timestamp;
        this.expiresAt = expiresAt;
    }

    /**
     * A node without an address, or with the unset address 0.0.0.0, stands for nothing.
     */
    public boolean isInvalid() {
        return address == null || Ip4Address.ZERO.equals(address);
    }

    public boolean isExpired() {
        // expiresAt is compared with System.currentTimeMillis, so it is in epoch milliseconds. A
        // value of 0 or below never expires. For example, expiresAt 1000 counts as expired at 1001
        // but not at 1000.
        return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
