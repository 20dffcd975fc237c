/*
 * Finds this device's default interface by scanning the network interfaces in enumeration order,
 * then derives its IPv4 address, prefix length and MAC from it. Every public method scans again,
 * so two calls may see different interfaces if the network changes between them.
 * getDefaultPrefixLength builds on getRoute, and getDefaultMac shares the same interface search.
 */
package api.client;

import com.renledex.android.fing.engine.model.net.HardwareAddress;
import com.renledex.android.fing.engine.model.net.Ip4Address;
import com.renledex.android.fing.engine.model.net.IpAddress;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * This device's own network settings, read from its interfaces: the first running, non-loopback
 * interface with an IPv4 address stands for the default route.
 */
public final class NetworkDefaults {

    public static class Route {
        public final IpAddress address;
        public final int prefixLength;

        Route(IpAddress address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    private NetworkDefaults() {
    }

    /**
     * The interface's IPv4 address and prefix length, or null when there is no such interface.
     */
    public static Route getRoute() {
        NetworkInterface ni = defaultInterface();
        if (ni == null) {
            return null;
        }
        // defaultInterface returned this interface only after ipv4Address had found an IPv4 entry
        // on it.
        InterfaceAddress a = ipv4Address(ni);
        return new Route(new Ip4Address(a.getAddress().getAddress()), a.getNetworkPrefixLength());
    }

    /**
     * Null when there is no such interface or it shows no six-byte MAC address.
     */
    public static HardwareAddress getDefaultMac() {
        NetworkInterface ni = defaultInterface();
        try {
            // getHardwareAddress throws SocketException on an I/O error, and that case is answered
            // as if there were no interface.
            return ni == null ? null : HardwareAddress.fromBytes(ni.getHardwareAddress());
        } catch (SocketException e) {
            return null;
        }
    }

    /**
     * -1 when there is no such interface.
     */
    public static int getDefaultPrefixLength() {
        // Reads the route afresh on each call; a /24 interface gives 24.
        Route route = getRoute();
        return route == null ? -1 : route.prefixLength;
    }

    private static NetworkInterface defaultInterface() {
        try {
            // null when the device has no interface at all
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // Collections.list copies the enumeration into a list. Interfaces are tried in that
            // order, and the first match wins.
            for (NetworkInterface ni : all == null ? Collections.<NetworkInterface>emptyList() : Collections.list(all)) {
                // isUp and isLoopback can throw SocketException. That ends the whole search with
                // null instead of skipping only the failing interface.
                if (ni.isUp() && !ni.isLoopback() && ipv4Address(ni) != null) {
                    return ni;
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }

    private static InterfaceAddress ipv4Address(NetworkInterface ni) {
        for (InterfaceAddress a : ni.getInterfaceAddresses()) {
            // Only the first IPv4 entry counts; IPv6 entries are passed over.
            if (a.getAddress() instanceof Inet4Address) {
                return a;
            }
        }
        return null;
    }
}
