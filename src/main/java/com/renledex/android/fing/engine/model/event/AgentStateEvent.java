/*
 * Immutable event carrying one agent State value, read through Lombok's getState().
 */
package com.renledex.android.fing.engine.model.event;

import lombok.Getter;

@Getter
public class AgentStateEvent extends Event {
    private final State state;

    public AgentStateEvent(long timestamp, State state) {
        super(timestamp);
        this.state = state;
    }

    public enum State {ACTIVATED, CONNECTED, DISCONNECTED}
}
