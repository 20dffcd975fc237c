/*
 * Immutable. Lombok's constructor takes the five times, then the enabled flag, then the eight
 * strings, in declared order.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A node alarm. Times of -1 are unset.
 */
@Getter
@AllArgsConstructor
public class Alarm {
    private final long startTime, endTime, snoozeTime, lastFiredTime, nextFireTime;
    private final boolean enabled;
    private final String title, message, sound, category, icon, color, owner, kind;
}
