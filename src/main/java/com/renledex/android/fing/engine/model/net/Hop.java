/*
 * Immutable record of one hop. It is made through Builder: callers fill its public fields and call
 * build(), which passes them in field order to the private Lombok constructor.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

/**
 * One hop on the way out of the network.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Hop {
    private final IpAddress ipAddress, remoteAddress, localAddress;
    private final HardwareAddress macAddress;
    private final long latency;
    private final int ttl;
    private final String hostName;
    private final List<IpAddress> aliasAddresses;

    public static class Builder {
        public IpAddress ipAddress, remoteAddress, localAddress;
        public HardwareAddress macAddress;
        public long latency;
        public int ttl;
        public String hostName;
        /**
         * Starts as an empty list, and build() passes this same list on, so adding to it after
         * build() also changes the built Hop.
         */
        public List<IpAddress> aliasAddresses = new ArrayList<>();

        public Hop build() {
            // The arguments follow the field order of Lombok's constructor; a new field must be
            // added here at the matching place.
            return new Hop(ipAddress, remoteAddress, localAddress, macAddress, latency, ttl, hostName, aliasAddresses);
        }
    }
}
