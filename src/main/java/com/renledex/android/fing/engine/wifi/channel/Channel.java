/*
 * Immutable Wi-Fi channel value whose natural order uses the frequency alone.
 */
package com.renledex.android.fing.engine.wifi.channel;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One Wi-Fi channel: its centre frequency in MHz and its number. Channels sort by frequency.
 */
@Getter
@AllArgsConstructor
public class Channel implements Comparable<Channel> {
    private final int frequency;
    private final int number;

    @Override
    public int compareTo(Channel other) {
        // Integer.compare gives the right sign without the overflow a subtraction could hit, for
        // example 2412 against 5180 is negative. Two channels with the same frequency compare as 0
        // whatever their numbers.
        return Integer.compare(frequency, other.frequency);
    }
}
