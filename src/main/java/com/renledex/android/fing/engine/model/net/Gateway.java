/*
 * Immutable. NetworkConfig.Builder creates it only when a gateway address is set.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class Gateway {
    private final IpSubnet subnet;
    private final IpAddress gatewayAddress, broadcastAddress;
    private final List<IpAddress> dnsServers;
}
