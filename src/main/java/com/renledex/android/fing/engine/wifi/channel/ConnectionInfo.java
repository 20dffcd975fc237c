/*
 * Immutable snapshot of the current Wi-Fi link: the network name and BSSID, the matching scan
 * entry, the addressing (IP, gateway, two DNS servers, prefix length) and the link rate.
 */
package com.renledex.android.fing.engine.wifi.channel;

import com.renledex.android.fing.engine.model.net.HardwareAddress;
import com.renledex.android.fing.engine.model.net.Ip4Address;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The current Wi-Fi connection. network and capabilities are null when no scan entry matches the
 * BSSID; gateway and DNS are null when DHCP gives none. linkRate is in bit/s.
 */
@Getter
@AllArgsConstructor
public class ConnectionInfo {
    private final String ssid;
    private final HardwareAddress bssid;
    /**
     * Lombok's all-args constructor takes the fields in declaration order, so reordering or adding
     * a field changes every call site.
     */
    private final ScannedNetwork network;
    private final String capabilities;
    private final HardwareAddress macAddress;
    private final Ip4Address ipAddress;
    private final Ip4Address gateway;
    private final Ip4Address dns1;
    private final Ip4Address dns2;
    private final int prefixLength;
    private final long linkRate;
}
