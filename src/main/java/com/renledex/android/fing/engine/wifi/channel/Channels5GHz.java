/*
 * Defines the 5 GHz table as twenty-four shared Channel constants in three runs: 36–64, 100–140
 * and 149–165. Each instance fills the inherited sorted set with all of them and maps eight
 * two-letter codes to channel subsets. As in the 2.4 GHz table, the static initializer creates the
 * constants before any constructor can read them. containsFrequency checks only the first and last
 * channels, so if those are 36 and 165, a frequency in a gap such as 5400 also counts as inside.
 */
package com.renledex.android.fing.engine.wifi.channel;

import androidx.core.util.Pair;

import java.util.Arrays;
import java.util.TreeSet;

public class Channels5GHz extends ChannelSet {

    public static final Channel channel36;
    public static final Channel channel40;
    public static final Channel channel44;
    public static final Channel channel48;
    public static final Channel channel52;
    public static final Channel channel56;
    public static final Channel channel60;
    public static final Channel channel64;
    public static final Channel channel100;
    public static final Channel channel104;
    public static final Channel channel108;
    public static final Channel channel112;
    public static final Channel channel116;
    public static final Channel channel120;
    public static final Channel channel124;
    public static final Channel channel128;
    public static final Channel channel132;
    public static final Channel channel136;
    public static final Channel channel140;
    public static final Channel channel149;
    public static final Channel channel153;
    public static final Channel channel157;
    public static final Channel channel161;
    public static final Channel channel165;

    /**
     * Package-private like the 2.4 GHz table; every instance rebuilds its own set and map from the
     * same static constants.
     */
    Channels5GHz() {
        super();
        // All three runs go into one TreeSet, ordered by Channel's natural ordering rather than by
        // this list order.
        channels.addAll(Arrays.asList(channel36, channel40, channel44, channel48, channel52, channel56, channel60, channel64,
                channel100, channel104, channel108, channel112, channel116, channel120, channel124, channel128, channel132, channel136, channel140,
                channel149, channel153, channel157, channel161, channel165));

        // Subsets differ by key: AU and CA get 120–128, CN and KR get the whole 100–140 run, JP,
        // TR and ZA get the 149–165 run, and IL gets both upper runs, sixteen channels in all.
        countryChannels.put("AU", new TreeSet<>(Arrays.asList(channel120, channel124, channel128)));
        countryChannels.put("CA", new TreeSet<>(Arrays.asList(channel120, channel124, channel128)));
        countryChannels.put("CN", new TreeSet<>(Arrays.asList(channel100, channel104, channel108, channel112, channel116, channel120, channel124, channel128, channel132, channel136, channel140)));
        countryChannels.put("IL", new TreeSet<>(Arrays.asList(channel100, channel104, channel108, channel112, channel116, channel120, channel124, channel128, channel132, channel136, channel140, channel149, channel153, channel157, channel161, channel165)));
        countryChannels.put("JP", new TreeSet<>(Arrays.asList(channel149, channel153, channel157, channel161, channel165)));
        countryChannels.put("KR", new TreeSet<>(Arrays.asList(channel100, channel104, channel108, channel112, channel116, channel120, channel124, channel128, channel132, channel136, channel140)));
        countryChannels.put("TR", new TreeSet<>(Arrays.asList(channel149, channel153, channel157, channel161, channel165)));
        countryChannels.put("ZA", new TreeSet<>(Arrays.asList(channel149, channel153, channel157, channel161, channel165)));
    }

    static {

        // Frequencies follow 5000 + 5 × n: channel 36 gives 5000 + 180 = 5180 and channel 165
        // gives 5825, so neighbours within a run sit 20 MHz apart.
        channel36 = new Channel(5180, 36);
        channel40 = new Channel(5200, 40);
        channel44 = new Channel(5220, 44);
        channel48 = new Channel(5240, 48);
        channel52 = new Channel(5260, 52);
        channel56 = new Channel(5280, 56);
        channel60 = new Channel(5300, 60);
        channel64 = new Channel(5320, 64);
        channel100 = new Channel(5500, 100);
        channel104 = new Channel(5520, 104);
        channel108 = new Channel(5540, 108);
        channel112 = new Channel(5560, 112);
        channel116 = new Channel(5580, 116);
        channel120 = new Channel(5600, 120);
        channel124 = new Channel(5620, 124);
        channel128 = new Channel(5640, 128);
        channel132 = new Channel(5660, 132);
        channel136 = new Channel(5680, 136);
        channel140 = new Channel(5700, 140);
        // The jump in channel number from 140 to 149 breaks the step of four, so the gap from 5700
        // to 5745 is 45 MHz rather than 20.
        channel149 = new Channel(5745, 149);
        channel153 = new Channel(5765, 153);
        channel157 = new Channel(5785, 157);
        channel161 = new Channel(5805, 161);
        channel165 = new Channel(5825, 165);

        // Sub-band ranges (result unused)
        Arrays.asList(new Pair[]{
                new Pair<>(channel36, channel64),
                new Pair<>(channel100, channel140),
                new Pair<>(channel149, channel165)
        });
    }
}
