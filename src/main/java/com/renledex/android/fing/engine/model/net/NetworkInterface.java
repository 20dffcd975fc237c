/*
 * Immutable description of one interface, made through Builder. Unset numbers keep sentinel
 * defaults rather than 0, so a reader can tell unknown from a real zero.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The interface the network was seen through. Rates, byte counts and channel below 0 are unknown, and so is a
 * signal strength of Integer.MIN_VALUE.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class NetworkInterface {
    private final HardwareAddress macAddress, gatewayMacAddress;
    private final Type type;
    private final State state;
    private final AddressMode addressMode;
    private final long txRate, rxRate, txBytes, rxBytes;
    private final int signalStrength, channel;
    private final String ssid;
    private final Location location;

    public enum Type {
        TYPE_UNKNOWN, TYPE_ETHERNET, TYPE_WIFI, TYPE_USB_ETHERNET, TYPE_BLUETOOTH_PAN, TYPE_IP_OVER_THUNDERBOLT,
        TYPE_IP_OVER_FIREWIRE, TYPE_PACKET_CAPTURE, TYPE_CELLULAR
    }

    public enum State {STATE_UNKNOWN, STATE_ACTIVE, STATE_INACTIVE}

    public enum AddressMode {ADDRMODE_DHCP, ADDRMODE_STATIC}

    public static class Builder {
        public HardwareAddress macAddress, gatewayMacAddress;
        /**
         * Type and state default to their UNKNOWN values, never null.
         */
        public Type type = Type.TYPE_UNKNOWN;
        public State state = State.STATE_UNKNOWN;
        /**
         * No default, so it stays null when not set.
         */
        public AddressMode addressMode;
        /**
         * -1 marks unknown; a real count of 0 stays distinct.
         */
        public long txRate = -1, rxRate = -1, txBytes = -1, rxBytes = -1;
        /**
         * Integer.MIN_VALUE, not -1, marks unknown strength.
         */
        public int signalStrength = Integer.MIN_VALUE, channel = -1;
        public String ssid;
        public Location location;

        public NetworkInterface build() {
            // Positional call that follows field order; a new field must be placed here where it
            // is declared.
            return new NetworkInterface(macAddress, gatewayMacAddress, type, state, addressMode, txRate, rxRate, txBytes, rxBytes,
                    signalStrength, channel, ssid, location);
        }
    }
}
