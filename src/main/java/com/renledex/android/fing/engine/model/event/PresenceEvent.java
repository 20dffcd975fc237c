/*
 * Records an endpoint's presence status as a string, with a since time stored separately from the
 * event timestamp.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

@Getter
public class PresenceEvent extends Event {
    private final Endpoint endpoint;
    private final String status;
    private final long since;

    public PresenceEvent(long timestamp, Endpoint endpoint, String status, long since) {
        super(timestamp);
        this.endpoint = endpoint;
        this.status = status;
        this.since = since;
    }
}
