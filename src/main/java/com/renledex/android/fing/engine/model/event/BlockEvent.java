/*
 * Immutable event recording that an endpoint was blocked or unblocked within a TimeWindow.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Endpoint;
import com.renledex.android.fing.engine.model.net.TimeWindow;

import lombok.Getter;

@Getter
public class BlockEvent extends Event {
    private final Endpoint endpoint;
    private final TimeWindow timeWindow;
    private final Type type;

    /**
     * type picks BLOCK or UNBLOCK, and the constructor checks no argument, so any of them may
     * arrive null.
     */
    public BlockEvent(long timestamp, Endpoint endpoint, TimeWindow timeWindow, Type type) {
        super(timestamp);
        this.endpoint = endpoint;
        this.timeWindow = timeWindow;
        this.type = type;
    }

    public enum Type {BLOCK, UNBLOCK}
}
