/*
 * Immutable view of the network's internet host. It carries its name, address, provider,
 * geolocation both ways, a timestamp and the interface it was seen through.
 */
package com.renledex.android.fing.engine.model.host;

import com.renledex.android.fing.engine.model.net.NetworkInterface;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The internet host a network reaches the world through. A negative distance is unknown.
 */
@Getter
@AllArgsConstructor
public class Host {
    private final String hostName, address, provider;
    private final double distance;
    private final Geolocation geolocation, inverseGeolocation;
    private final long timestamp;
    private final NetworkInterface networkInterface;

    /**
     * A distance of exactly 0 counts as known. Only values below zero give false.
     */
    public boolean hasDistance() {
        return distance >= 0;
    }
}
