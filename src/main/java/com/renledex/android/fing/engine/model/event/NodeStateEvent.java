/*
 * Records a Node.State change in one node's history. The state's last change time is kept apart
 * from the event timestamp.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Node;

import lombok.Getter;

@Getter
public class NodeStateEvent extends NodeEvent {
    private final Node.State state;
    private final long lastChangeTime;

    public NodeStateEvent(long timestamp, Node.State state, long lastChangeTime) {
        super(timestamp);
        this.state = state;
        this.lastChangeTime = lastChangeTime;
    }
}
