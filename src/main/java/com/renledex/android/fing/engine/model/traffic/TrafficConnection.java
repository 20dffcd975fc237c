/*
 * One source–destination flow. Both endpoints are fixed at construction, and the four byte and
 * packet counters start at 0 until set.
 */
package com.renledex.android.fing.engine.model.traffic;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@RequiredArgsConstructor
public class TrafficConnection {
    private final String source, destination;
    private long bytesIn, bytesOut, packetsIn, packetsOut;
}
