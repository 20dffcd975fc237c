/*
 * Marks a node becoming new, blocked, up, in range or down on the network timeline, with an alert
 * flag for whether it was alerted on.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

@Getter
public class NodeChangeEvent extends Event {
    /**
     * A second time kept beside the inherited timestamp. The constructor takes timestamp first and
     * eventTime second, both long, so swapping them still compiles.
     */
    private final long eventTime;
    private final Endpoint endpoint;
    private final Type type;
    private final boolean alert;

    public NodeChangeEvent(long timestamp, long eventTime, Endpoint endpoint, Type type, boolean alert) {
        super(timestamp);
        this.eventTime = eventTime;
        this.endpoint = endpoint;
        this.type = type;
        this.alert = alert;
    }

    public enum Type {NEW_BLOCKED, NEW, UP, INRANGE, DOWN}
}
