/*
 * Checks that WifiConnectionBuilder.buildConnectionInfo merges the Wi-Fi link, the DHCP lease and
 * the scan result of the connected access point into one ConnectionInfo.
 */
package com.renledex.android.fing.engine.wifi.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.renledex.android.fing.engine.model.net.Ip4Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionBuilderTest {

    @Test
    public void buildsConnectionInfoFromWifiDhcpAndScan() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setLinkSpeed(2882);
        ScanResult r = new ScanResult();
        // The BSSID here is upper case, while WifiInfo holds it in lower case. The width and
        // centre frequency asserted below come only from this scan result, so the builder must
        // match the two BSSIDs regardless of case.
        r.BSSID = "AA:BB:CC:DD:EE:FF";
        r.frequency = 5180;
        r.channelWidth = ScanResult.CHANNEL_WIDTH_80MHZ;
        r.centerFreq0 = 5210;
        r.capabilities = "[WPA2-PSK-CCMP]";
        byte[] gateway = InetAddress.getLoopbackAddress().getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds IPv4 addresses as ints in little-endian byte order, so the loopback bytes
        // 127, 0, 0, 1 are read that way to fill the gateway field.
        dhcp.gateway = ByteBuffer.wrap(gateway).order(ByteOrder.LITTLE_ENDIAN).getInt();
        dhcp.netmask = 0x00FFFFFF;

        ConnectionInfo c = WifiConnectionBuilder.buildConnectionInfo(wifi, dhcp, Collections.singletonList(r));
        assertEquals("Home", c.getSsid());
        assertEquals(ChannelWidth.MHZ_80, c.getNetwork().getWidth());
        assertEquals(5210, c.getNetwork().getCenterFrequency0());
        assertEquals("[WPA2-PSK-CCMP]", c.getCapabilities());
        assertEquals(new Ip4Address(gateway), c.getGateway());
        assertEquals(24, c.getPrefixLength());
        // WifiInfo reports link speed in Mbps, and the builder multiplies it by 1,000,000: 2882
        // becomes 2882000000.
        assertEquals(2882000000L, c.getLinkRate());
    }
}
