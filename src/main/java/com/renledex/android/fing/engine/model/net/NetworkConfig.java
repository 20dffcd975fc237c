/*
 * Addressing a network hands out, made only through Builder. build() folds subnet, gateway
 * address, broadcast address and DNS servers into one Gateway, and passes the rest straight
 * through.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses a network hands out. The gateway is null when the network has none.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class NetworkConfig {
    private final String id;
    private final long timestamp, leaseTime;
    private final Gateway gateway;
    private final IpAddress localAddress, publicAddress, netmask;
    private final List<AddressBinding> bindings;

    @Getter
    @AllArgsConstructor
    public static class AddressBinding {
        private final HardwareAddress macAddress;
        private final IpAddress ipAddress;
    }

    public static class Builder {
        public String id;
        public long timestamp, leaseTime;
        public IpSubnet subnet;
        public IpAddress gatewayAddress, broadcastAddress, localAddress, publicAddress, netmask;
        public List<IpAddress> dnsServers = new ArrayList<>();
        public List<AddressBinding> bindings = new ArrayList<>();

        public NetworkConfig build() {
            // Without a gateway address, the subnet, broadcast address and DNS list are dropped
            // and getGateway() returns null, even if they were set.
            Gateway gateway = gatewayAddress == null ? null : new Gateway(subnet, gatewayAddress, broadcastAddress, dnsServers);
            // The bindings list is passed on as is, so later edits to the builder's list show in
            // the built config.
            return new NetworkConfig(id, timestamp, leaseTime, gateway, localAddress, publicAddress, netmask, bindings);
        }
    }
}
