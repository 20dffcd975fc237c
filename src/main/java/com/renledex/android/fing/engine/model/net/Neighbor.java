/*
 * Immutable neighbor link with its state, latency and timestamp.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Neighbor {
    private final String identifier;
    private final Node.LinkState state;
    private final long latency, timestamp;
}
