/*
 * Puts a list of endpoints on the network timeline. The list is held by reference, so later edits
 * to it show through getEndpoints().
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

import java.util.List;

@Getter
public class EndpointListEvent extends Event {
    private final List<Endpoint> endpoints;

    public EndpointListEvent(long timestamp, List<Endpoint> endpoints) {
        super(timestamp);
        this.endpoints = endpoints;
    }
}
