/*
 * Mutable record of one device. It is keyed by a MAC address fixed at construction, and it holds
 * every IP address seen for it, its names, state, history and extras. Lombok makes setters only
 * for non-final fields, so the MAC address and the IP list can be changed only through
 * addIpAddress() or the list getter.
 */
package com.renledex.android.fing.engine.model.net;

import com.renledex.android.fing.engine.cloud.user.profile.Avatar;
import com.renledex.android.fing.engine.model.event.NodeEvent;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * A device found on a network. The names written out as they are start empty rather than null.
 */
@Getter
@Setter
public class Node {
    private final HardwareAddress macAddress;
    /**
     * Final and starting empty; the getter returns this live list.
     */
    private final List<IpAddress> ipAddresses = new ArrayList<>();
    private boolean hidden, starred, flagged;
    private String dnsName, customName, netbiosName, netbiosDomain, bonjourName, dhcpName, comment, owner;
    /**
     * Set to "" so callers can use them without a null check, unlike the names above.
     */
    private String notes = "", vendorName = "", upnpName = "", typeName = "", hostName = "", bestHostName = "";
    private Location location;
    private NodeCategory category = NodeCategory.UNDEFINED;
    private TimeWindow timeWindow;
    private long firstSeenTime, lastChangeTime;
    private State state = State.UP;
    private NetworkInfo network;
    private Routing routing;
    private PortInfo port;
    private Label label;
    private Identity identity;
    private HardwareInfo hardwareInfo;
    /**
     * Holds NodeEvent instances only, never network-timeline Event.
     */
    private List<NodeEvent> events = new ArrayList<>();
    private List<String> aliases = new ArrayList<>();
    private List<Neighbor> neighbors = new ArrayList<>();
    private OpenPorts openPorts;
    private Alarm alarm, previousAlarm;
    private List<Feed> feeds = new ArrayList<>();
    /**
     * Starts null, unlike the other lists.
     */
    private List<Tag> tags;
    private double score;
    private Avatar avatar;
    private Kind kind;

    public Node(HardwareAddress macAddress, IpAddress ipAddress) {
        this.macAddress = macAddress;
        // The constructor's address becomes index 0, so a node always has at least one entry, even
        // when it is null.
        ipAddresses.add(ipAddress);
    }

    public void addIpAddress(IpAddress address) {
        // Duplicates are not checked; adding the same address twice stores it twice.
        ipAddresses.add(address);
    }

    public enum State {UP, DOWN, INRANGE}

    public enum LinkState {UP, DOWN, UNKNOWN}

    public enum Kind {UNKNOWN}
}
