/*
 * Holds seven network values passed to the constructor in order; the fields are package-private
 * with no accessors, so only classes in this package can read them.
 */
package com.bradania.wifiscan.Model;

public class ExWifiInfo {
    String SSID;
    String BSSID;
    int bandwidth;
    int frequency;
    int channel;
    int RSSI;
    String networkAuth;

    public ExWifiInfo(String SSID, String BSSID, int bandwidth, int frequency, int channel, int RSSI, String networkAuth) {
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.bandwidth = bandwidth;
        this.frequency = frequency;
        this.channel = channel;
        this.RSSI = RSSI;
        this.networkAuth = networkAuth;
    }
}
