/*
 * Immutable. Two booleans sit last in the constructor, after the gateway MAC.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The network a node was last seen on.
 */
@Getter
@AllArgsConstructor
public class NetworkInfo {
    private final String id, ssid, bssid;
    private final HardwareAddress gatewayMac;
    private final boolean ipv6, roaming;
}
