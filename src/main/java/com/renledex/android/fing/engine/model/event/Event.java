/*
 * Adds nothing to TimedEvent but a type that keeps network-timeline events apart from NodeEvent.
 */
package com.renledex.android.fing.engine.model.event;

/**
 * An event of a network's timeline.
 */
public abstract class Event extends TimedEvent {
    protected Event(long timestamp) {
        super(timestamp);
    }
}
