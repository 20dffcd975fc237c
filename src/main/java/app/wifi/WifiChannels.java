/*
 * Converts Wi-Fi scan frequencies to channel numbers and reads channel widths from scan results.
 */
package app.wifi;

import android.net.wifi.ScanResult;
import android.os.Build;

public class WifiChannels {

    /**
     * Indexed by ScanResult.channelWidth (0–5). Slot 4 is 80+80 MHz, counted as 160; slot 5 is 320 MHz.
     */
    private static final int[] channelWidths = { 20, 40, 80, 160, 160, 320 };

    /**
     * Example: 2412 gives (2412-2407)/5 = 1, 5180 gives 36, and 4920 gives 184. Frequencies
     * between 58320 and 64800 use 2160 MHz steps, so 58320 gives 1; any higher frequency outside
     * that range gives 0.
     */
    public static int frequencyToChannel(int freqMHz) {
        if (freqMHz == 2484) {
            return 14;
        }
        if (freqMHz < 2484) {
            return (freqMHz - 2407) / 5;
        }
        if (freqMHz >= 4910 && freqMHz <= 4980) {
            return (freqMHz - 4000) / 5;
        }
        if (freqMHz <= 45000) {
            return (freqMHz - 5000) / 5;
        }
        if (freqMHz >= 58320 && freqMHz <= 64800) {
            return (freqMHz - 56160) / 2160;
        }
        return 0;
    }

    public static int channelWidthMhz(final ScanResult result) {
        int width = 0;
        // Below API level M the width stays at index 0, which reports 20 MHz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            width = result.channelWidth;
        }
        if (width < 0) {
            width = 0;
        }
        return channelWidths[width];
    }

    public static int scanFrequency(final ScanResult result) {
        return result.frequency;
    }
}
