/*
 * Static helpers that read Wi-Fi facts from scan results and from the DHCP lease.
 */
package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.bradania.android.sdk.util.SdkLogger;

import java.util.Locale;

public class WifiUtils {

    private static final int[] CHANNEL_WIDTHS;

    static {
        // Indexed by the ScanResult.channelWidth codes 0 to 4; code 4 (80+80 MHz) is reported as
        // 160.
        CHANNEL_WIDTHS = new int[]{ 20, 40, 80, 160, 160 };
    }

    public static int getChannelWidth(ScanResult scanResult) {
        int index;

        // Before API 23 the field does not exist, so 20 MHz is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            index = scanResult.channelWidth;
        } else {
            index = 0;
        }

        return CHANNEL_WIDTHS[index];
    }

    public static int getFrequency(ScanResult scanResult) {
        return scanResult.frequency;
    }

    public static String stripQuotes(String extendedSSID) {
        // Removes at most one quote at each end, so "\"Home\"" becomes Home.
        return extendedSSID.replaceAll("^\"|\"$", "");
    }

    public static String getGatewayIp(Context context) {
        String gatewayIp = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            // DhcpInfo.gateway holds the address low byte first, so 0x0101A8C0 becomes
            // 192.168.1.1. Any failure is logged and the method returns null.
            gatewayIp = String.format(Locale.US, "%d.%d.%d.%d",
                        (dhcp.gateway & 0xff),
                        (dhcp.gateway >> 8 & 0xff),
                        (dhcp.gateway >> 16 & 0xff),
                        (dhcp.gateway >> 24 & 0xff));
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, context);
        }

        return gatewayIp;
    }
}
