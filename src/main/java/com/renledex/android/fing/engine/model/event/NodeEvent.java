/*
 * Base for the events kept in a Node's own events list, separate from network-timeline Event.
 */
package com.renledex.android.fing.engine.model.event;

/**
 * An event in one node's history.
 */
public abstract class NodeEvent extends TimedEvent {
    protected NodeEvent(long timestamp) {
        super(timestamp);
    }
}
