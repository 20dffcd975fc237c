/*
 * Built with RelatedHost.newBuilder() and set-prefixed methods, for example
 * newBuilder().setAddress(a).setHopCount(3).build(). Any field never set stays null or zero, and
 * the object cannot change after build().
 */
package com.renledex.android.fing.engine.model.host;

import com.renledex.android.fing.engine.model.info.HostInfo;

import lombok.Builder;
import lombok.Getter;

/**
 * A host on the route to, or near, the network's internet host.
 */
@Getter
@Builder(builderMethodName = "newBuilder", builderClassName = "Builder", setterPrefix = "set")
public class RelatedHost {
    private final String hostName, reverseName, address, country, region, city, provider, asn, organization, network, type;
    private final int firstHop, lastHop, hopCount, ttl, port, flags;
    private final double minRtt, maxRtt, avgRtt, stdDevRtt, latitude, longitude, distance;
    private final long timestamp;
    private final HostInfo hostInfo;
}
