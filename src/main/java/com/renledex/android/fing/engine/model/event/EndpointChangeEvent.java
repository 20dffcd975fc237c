/*
 * Keeps an endpoint's before and after values on the network timeline. Both are stored exactly as
 * passed, so either one is null if the caller passes null.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

@Getter
public class EndpointChangeEvent extends Event {
    private final Endpoint oldEndpoint, newEndpoint;

    public EndpointChangeEvent(long timestamp, Endpoint oldEndpoint, Endpoint newEndpoint) {
        super(timestamp);
        this.oldEndpoint = oldEndpoint;
        this.newEndpoint = newEndpoint;
    }
}
