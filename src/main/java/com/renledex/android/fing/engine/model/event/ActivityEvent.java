/*
 * Immutable event for one endpoint's activity span, read through Lombok getters.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

@Getter
public class ActivityEvent extends Event {
    private final Endpoint endpoint;
    private final long startTime, endTime, duration;

    /**
     * duration is stored as given, not computed from endTime minus startTime, so callers keep the
     * three consistent.
     */
    public ActivityEvent(long timestamp, Endpoint endpoint, long startTime, long endTime, long duration) {
        super(timestamp);
        this.endpoint = endpoint;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }
}
