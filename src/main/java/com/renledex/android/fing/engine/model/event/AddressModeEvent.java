/*
 * Immutable event recording whether an address is STATIC or DHCP, together with a lease time.
 */
package com.renledex.android.fing.engine.model.event;

import lombok.Getter;

@Getter
public class AddressModeEvent extends Event {
    private final Mode mode;
    private final long leaseTime;

    /**
     * leaseTime is stored whatever the mode, STATIC included.
     */
    public AddressModeEvent(long timestamp, Mode mode, long leaseTime) {
        super(timestamp);
        this.mode = mode;
        this.leaseTime = leaseTime;
    }

    public enum Mode {STATIC, DHCP}
}
