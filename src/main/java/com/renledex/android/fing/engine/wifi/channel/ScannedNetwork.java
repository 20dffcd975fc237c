/*
 * Immutable scan details for the connected access point, read through generated getters.
 */
package com.renledex.android.fing.engine.wifi.channel;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The scan entry of the connected access point: primary and centre frequencies in MHz (-1: none),
 * channel width, signal level in dBm, and whether it answers 802.11mc ranging.
 */
@Getter
@AllArgsConstructor
public class ScannedNetwork {
    /**
     * The all-args constructor takes three ints in a row here, so callers must pass the primary
     * frequency first, then the two centre frequencies.
     */
    private final int frequency;
    private final int centerFrequency0;
    private final int centerFrequency1;
    private final ChannelWidth width;
    private final int level;
    private final boolean rttResponder;
}
