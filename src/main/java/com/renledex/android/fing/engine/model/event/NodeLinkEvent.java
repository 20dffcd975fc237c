/*
 * Records a Node.LinkState change in one node's history, together with a long value passed in
 * beside it.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Node;

import lombok.Getter;

@Getter
public class NodeLinkEvent extends NodeEvent {
    private final Node.LinkState state;
    private final long value;

    public NodeLinkEvent(long timestamp, Node.LinkState state, long value) {
        super(timestamp);
        this.state = state;
        this.value = value;
    }
}
