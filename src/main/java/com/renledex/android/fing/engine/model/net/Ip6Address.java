/*
 * IPv6 address over raw bytes; the length is not checked.
 */
package com.renledex.android.fing.engine.model.net;

public class Ip6Address extends IpAddress {
    public Ip6Address(byte[] bytes) {
        super(bytes);
    }

    @Override
    public AddressFamily getFamily() {
        return AddressFamily.IPV6;
    }
}
