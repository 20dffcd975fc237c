/*
 * Defines the 2.4 GHz table as thirteen shared Channel constants. Each instance fills the
 * inherited sorted set with all thirteen and maps fifteen two-letter codes to a set holding
 * channels 12 and 13. The static initializer creates the constants during class initialization,
 * which runs before any constructor, so the instance collections never receive null entries.
 */
package com.renledex.android.fing.engine.wifi.channel;

import java.util.Arrays;
import java.util.TreeSet;

public class Channels24GHz extends ChannelSet {

    public static final Channel channel1;
    public static final Channel channel2;
    public static final Channel channel3;
    public static final Channel channel4;
    public static final Channel channel5;
    public static final Channel channel6;
    public static final Channel channel7;
    public static final Channel channel8;
    public static final Channel channel9;
    public static final Channel channel10;
    public static final Channel channel11;
    public static final Channel channel12;
    public static final Channel channel13;

    /**
     * Package-private, so only code in this package creates instances; each instance builds its
     * own collections but shares the static Channel objects.
     */
    Channels24GHz() {
        super();
        // A TreeSet without a comparator orders the channels by Channel's natural ordering, so
        // Channel must be Comparable or this add throws ClassCastException.
        channels.addAll(Arrays.asList(channel1, channel2, channel3, channel4,
                channel5, channel6, channel7, channel8, channel9, channel10, channel11, channel12, channel13));

        // Each key gets its own new TreeSet, so changing one code's subset leaves the others
        // intact; a repeated key would replace the earlier entry.
        countryChannels.put("AS", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("CA", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("CO", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("DO", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("FM", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("GT", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("GU", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("MP", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("MX", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("PA", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("PR", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("UM", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("US", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("UZ", new TreeSet<>(Arrays.asList(channel12, channel13)));
        countryChannels.put("VI", new TreeSet<>(Arrays.asList(channel12, channel13)));
    }

    static {
        // Frequencies step 5 MHz from 2412 as 2412 + 5 × (n − 1): channel 6 gives 2412 + 25 =
        // 2437, and channel 13 gives 2472.
        channel1 = new Channel(2412, 1);
        channel2 = new Channel(2417, 2);
        channel3 = new Channel(2422, 3);
        channel4 = new Channel(2427, 4);
        channel5 = new Channel(2432, 5);
        channel6 = new Channel(2437, 6);
        channel7 = new Channel(2442, 7);
        channel8 = new Channel(2447, 8);
        channel9 = new Channel(2452, 9);
        channel10 = new Channel(2457, 10);
        channel11 = new Channel(2462, 11);
        channel12 = new Channel(2467, 12);
        channel13 = new Channel(2472, 13);
    }
}
