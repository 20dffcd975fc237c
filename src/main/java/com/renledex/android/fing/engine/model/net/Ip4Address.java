/*
 * IPv4 address built from four network-order bytes or from Android's packed int. It can also read
 * itself as a netmask by counting its one bits.
 */
package com.renledex.android.fing.engine.model.net;

public class Ip4Address extends IpAddress {
    public static final Ip4Address ZERO = new Ip4Address(0), DEFAULT = ZERO, BROADCAST = new Ip4Address(-1);

    public Ip4Address(byte[] bytes) {
        super(bytes);
    }

    /**
     * Android's int form (WifiInfo, DhcpInfo) holds the first byte in its lowest bits, e.g. 0x0101A8C0 is 192.168.1.1.
     */
    public Ip4Address(int address) {
        this(new byte[]{(byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24)});
    }

    @Override
    public AddressFamily getFamily() {
        return AddressFamily.IPV4;
    }

    /**
     * Reads this address as a netmask: the count of its one bits, e.g. 255.255.255.0 gives 24.
     */
    public int toPrefixLength() {
        int prefix = 0;
        for (byte b : bytes) {
            // The & 0xff is needed because (byte) 0xff is -1, and Integer.bitCount(-1) is 32
            // rather than 8.
            prefix += Integer.bitCount(b & 0xff);
        }
        return prefix;
    }
}
