/*
 * Base for a band's channel table: subclasses fill a sorted set of channels and a map from
 * two-letter codes to channel subsets, and range checks use the ends of the set.
 */
package com.renledex.android.fing.engine.wifi.channel;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class ChannelSet {

    protected final SortedSet<Channel> channels;
    protected final Map<String, SortedSet<Channel>> countryChannels;

    ChannelSet() {
        this.channels = new TreeSet<>();
        this.countryChannels = new HashMap<>();
    }

    public Channel getFirstChannel() {
        return channels.first();
    }

    public Channel getLastChannel() {
        return channels.last();
    }

    /**
     * Inclusive test against the frequencies of the first and last channels; an empty set would
     * make first() throw NoSuchElementException.
     */
    public boolean containsFrequency(int frequency) {
        Channel c0 = getFirstChannel();
        Channel cn = getLastChannel();
        return frequency >= c0.getFrequency() && frequency <= cn.getFrequency();
    }
}
