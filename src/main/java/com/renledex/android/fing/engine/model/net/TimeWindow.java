/*
 * Immutable span from start to end, with a flag for whether it recurs.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TimeWindow {
    private final long start, end;
    private final boolean recurring;
}
