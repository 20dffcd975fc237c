/*
 * Assembles a ConnectionInfo snapshot of the current Wi-Fi link from WifiInfo, an optional
 * DhcpInfo and an optional list of scan results. The scan result whose BSSID matches the connected
 * one supplies the frequency, width, center frequencies, signal level and 802.11mc support. Some
 * of these are read by reflection, so an unreadable field yields -1 or a 20 MHz width. Addresses
 * and prefix length come from WifiInfo and DHCP first, then from NetworkDefaults' route and
 * defaults. All members are static and hold no state.
 */
package com.renledex.android.fing.engine.wifi.channel;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.text.TextUtils;

import com.renledex.android.fing.engine.model.net.HardwareAddress;
import com.renledex.android.fing.engine.model.net.Ip4Address;

import api.client.NetworkDefaults;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class WifiConnectionBuilder {

    /**
     * Each constant's name() is passed to getDeclaredField, so it must spell a ScanResult field
     * exactly.
     */
    enum ScanField {
        centerFreq0,
        centerFreq1,
        channelWidth
    }

    /**
     * Looks up the field on the result's runtime class only, since getDeclaredField ignores
     * inherited fields; any failure, including a missing field or a non-Integer value, yields -1.
     */
    private static int readScanResultInt(ScanResult result, ScanField field) {
        try {
            Field f = result.getClass().getDeclaredField(field.name());
            return (int) f.get(result);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Unknown or unreadable values, including the -1 sentinel, reach the default label and map to
     * 20 MHz.
     */
    private static ChannelWidth getChannelWidth(ScanResult result) {
        int value = readScanResultInt(result, ScanField.channelWidth);

        switch (value) {
            default:
            case ScanResult.CHANNEL_WIDTH_20MHZ:
                return ChannelWidth.MHZ_20;
            case ScanResult.CHANNEL_WIDTH_40MHZ:
                return ChannelWidth.MHZ_40;
            case ScanResult.CHANNEL_WIDTH_80MHZ:
                return ChannelWidth.MHZ_80;
            case ScanResult.CHANNEL_WIDTH_160MHZ:
                return ChannelWidth.MHZ_160;
            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
                return ChannelWidth.MHZ_80_PLUS_80;
        }
    }

    /**
     * Only a 40 MHz width qualifies, and the threshold is 40 / 2 = 20: a primary at 5180 with a
     * center of 5210 (gap 30) counts as shifted, while a center of 5190 (gap 10) does not.
     */
    private static boolean isWideChannelShifted(ScanResult result, ChannelWidth width, int centerFrequency) {
        return ChannelWidth.MHZ_40.equals(width) && (Math.abs(result.frequency - centerFrequency) >= ChannelWidth.MHZ_40.getMhz() / 2);
    }

    /**
     * A 20 MHz width skips reflection and returns the primary frequency; wider widths use
     * centerFreq0 when it is positive.
     */
    private static int getCenterFrequency0(ScanResult result, ChannelWidth width) {
        if (width == ChannelWidth.MHZ_20) {
            return result.frequency;
        }

        int centerFrequency = readScanResultInt(result, ScanField.centerFreq0);

        if (centerFrequency > 0) {
            // 40 MHz: center reported at least half the width away, use the midpoint
            if (isWideChannelShifted(result, width, centerFrequency)) {
                // The integer average truncates: (5210 + 5180) / 2 = 5195.
                centerFrequency = (centerFrequency + result.frequency) / 2;
            }
        } else {
            // No center frequency reported: use the primary frequency
            centerFrequency = result.frequency;
        }

        return centerFrequency;
    }

    /**
     * Only an 80+80 width has a second segment; any other width, or a missing or non-positive
     * field, returns -1.
     */
    private static int getCenterFrequency1(ScanResult result, ChannelWidth width) {
        if (width != ChannelWidth.MHZ_80_PLUS_80) {
            return -1;
        }

        int centerFrequency = readScanResultInt(result, ScanField.centerFreq1);
        return centerFrequency > 0 ? centerFrequency : -1;
    }

    /**
     * The SDK check keeps is80211mcResponder, added in API 23, from being called on older
     * releases.
     */
    private static boolean is80211mc(ScanResult result) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && result.is80211mcResponder();
    }

    /**
     * wifiInfo must be non-null because it is read at once; dhcpInfo and scanResults may be null,
     * which leaves the fields derived from them null.
     */
    public static ConnectionInfo buildConnectionInfo(WifiInfo wifiInfo, DhcpInfo dhcpInfo, List<ScanResult> scanResults) {
        String ssid = normalizeSsid(wifiInfo.getSSID());

        HardwareAddress bssid = HardwareAddress.parse(wifiInfo.getBSSID());
        if (bssid == null) {
            bssid = HardwareAddress.EMPTY;
        }

        ScannedNetwork network = null;
        String wifiCapabilities = null;
        if (scanResults != null) {
            Iterator<ScanResult> iterator = scanResults.iterator();
            while (iterator.hasNext()) {
                ScanResult scanResult = iterator.next();
                HardwareAddress scanResultBssid = HardwareAddress.parse(scanResult.BSSID);
                // The first matching entry wins and break ends the loop; with no match, network
                // and wifiCapabilities stay null.
                if (bssid.equals(scanResultBssid)) {
                    ChannelWidth width = getChannelWidth(scanResult);
                    int cf0 = getCenterFrequency0(scanResult, width);
                    int cf1 = getCenterFrequency1(scanResult, width);
                    network = new ScannedNetwork(scanResult.frequency,
                            cf0, cf1, width, scanResult.level, is80211mc(scanResult));
                    wifiCapabilities = scanResult.capabilities;
                    break;
                }
            }
        }

        String rateUnit = "Mbps";
        long rate = wifiInfo.getLinkSpeed();

        // getLinkSpeed reports Mbps, so the product is bits per second, e.g. 866 → 866000000. A
        // long holds it for any link rate.
        switch (rateUnit.toLowerCase()) {
            case "mbps":
                rate *= 1000000;
                break;
            case "kbps":
                rate *= 1000;
                break;
        }
        Ip4Address ip = new Ip4Address(wifiInfo.getIpAddress());
        int prefix = -1;

        NetworkDefaults.Route route = NetworkDefaults.getRoute();
        // Falls back to the route's address and prefix only when WifiInfo gives a zero or
        // broadcast address and the route address is IPv4; otherwise prefix is still -1 here.
        if ((Ip4Address.ZERO.equals(ip) || Ip4Address.BROADCAST.equals(ip) || wifiInfo.getIpAddress() == 0)
                && route != null && route.address instanceof Ip4Address) {
            ip = (Ip4Address) route.address;
            prefix = route.prefixLength;
        }

        HardwareAddress mac = HardwareAddress.parse(wifiInfo.getMacAddress());
        // A missing, zero or empty MAC is replaced by NetworkDefaults' default MAC.
        if (mac == null || HardwareAddress.ZERO.equals(mac) || HardwareAddress.EMPTY.equals(mac)) {
            mac = NetworkDefaults.getDefaultMac();
        }

        // Zero values are treated as unset and become null.
        Ip4Address gateway = dhcpInfo != null && dhcpInfo.gateway != 0 ? new Ip4Address(dhcpInfo.gateway) : null;
        Ip4Address dns1 = dhcpInfo != null && dhcpInfo.dns1 != 0 ? new Ip4Address(dhcpInfo.dns1) : null;
        Ip4Address dns2 = dhcpInfo != null && dhcpInfo.dns2 != 0 ? new Ip4Address(dhcpInfo.dns2) : null;

        // A nonzero DHCP netmask overrides any route prefix taken above; for example, a mask that
        // converts to 24 replaces a route prefix of 16.
        if (dhcpInfo != null && dhcpInfo.netmask != 0) {
            prefix = new Ip4Address(dhcpInfo.netmask).toPrefixLength();
        }

        // The remaining fallbacks run in order: route prefix, then NetworkDefaults' default, then
        // 24, so the final prefix is never -1.
        if (prefix == -1 && route != null) {
            prefix = route.prefixLength;
        }

        if (prefix == -1) {
            prefix = NetworkDefaults.getDefaultPrefixLength();
        }
        if (prefix == -1) {
            prefix = 24;
        }

        return new ConnectionInfo(ssid, bssid,
                network, wifiCapabilities, mac, ip, gateway, dns1, dns2, prefix, rate);
    }

    /**
     * Strips one pair of surrounding double quotes, then maps "<unknown ssid>" and empty strings
     * to null: "\"Home\"" becomes "Home", and "\"\"" becomes null; a null input returns null.
     */
    public static String normalizeSsid(String ssid) {
        if (ssid != null) {
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            if (ssid.equals("<unknown ssid>") || TextUtils.isEmpty(ssid)) {
                ssid = null;
            }
        }
        return ssid;
    }
}
