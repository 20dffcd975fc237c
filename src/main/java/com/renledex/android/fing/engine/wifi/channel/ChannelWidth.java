/*
 * Enumerates channel widths with their MHz value; MHZ_80_PLUS_80 stores 80, so getMhz returns 80
 * for it, while toString prints "80+80 MHz" rather than, say, "40 MHz".
 */
package com.renledex.android.fing.engine.wifi.channel;

public enum ChannelWidth {
    MHZ_20(20),
    MHZ_40(40),
    MHZ_80(80),
    MHZ_160(160),
    MHZ_80_PLUS_80(80);

    private final int mhz;

    ChannelWidth(int mhz) {
        this.mhz = mhz;
    }

    public int getMhz() {
        return mhz;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(mhz);
        if (MHZ_80_PLUS_80.equals(this)) {
            sb.append("+");
            sb.append(mhz);
        }
        sb.append(" ").append("MHz");
        return sb.toString();
    }
}
