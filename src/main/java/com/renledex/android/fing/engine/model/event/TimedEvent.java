/*
 * Holds the one timestamp every event has. Lombok adds a protected constructor for subclasses and
 * a getTimestamp() getter.
 */
package com.renledex.android.fing.engine.model.event;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class TimedEvent {
    private final long timestamp;
}
