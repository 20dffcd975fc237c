/*
 * Traffic summary whose start, end and total byte count are fixed at construction. The sample
 * count starts at 0 and the connection list stays null until set.
 */
package com.renledex.android.fing.engine.model.traffic;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@RequiredArgsConstructor
public class TrafficReport {
    private final long startTime, endTime, totalBytes;
    private int sampleCount;
    private List<TrafficConnection> connections;
}
