/*
 * Base for both IP versions. It copies the bytes in and copies them out again, so no caller can
 * change an address after it is made.
 */
package com.renledex.android.fing.engine.model.net;

import java.util.Arrays;

/**
 * An IP address as its bytes in network order. Two addresses are equal when their kind and bytes are.
 */
public abstract class IpAddress {
    protected final byte[] bytes;

    protected IpAddress(byte[] bytes) {
        // The clone keeps later writes to the caller's array from changing this address.
        this.bytes = bytes.clone();
    }

    public abstract AddressFamily getFamily();

    public byte[] toBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        // The getClass() check means an Ip4Address never equals an Ip6Address, even with the same
        // bytes, and null gives false.
        return o != null && o.getClass() == getClass() && Arrays.equals(bytes, ((IpAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
