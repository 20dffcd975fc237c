/*
 * Records what was learned about the network's internet host for one endpoint. It carries the same
 * address, provider, distance and both geolocations that Host holds, minus the host name and
 * interface, and all of them are fixed at construction.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.host.Geolocation;
import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

@Getter
public class HostEvent extends Event {
    private final Endpoint endpoint;
    private final String address, provider;
    private final double distance;
    private final Geolocation geolocation, inverseGeolocation;
    /**
     * Stored separately from the timestamp passed to super, so the two times can differ.
     */
    private final long hostTimestamp;

    public HostEvent(long timestamp, Endpoint endpoint, String address, String provider, double distance, Geolocation geolocation, Geolocation inverseGeolocation, long hostTimestamp) {
        super(timestamp);
        this.endpoint = endpoint;
        this.address = address;
        this.provider = provider;
        this.distance = distance;
        this.geolocation = geolocation;
        this.inverseGeolocation = inverseGeolocation;
        this.hostTimestamp = hostTimestamp;
    }
}
