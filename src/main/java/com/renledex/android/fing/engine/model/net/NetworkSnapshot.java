/*
 * Mutable, public-field record of everything held for one network: interface, config, hops, nodes,
 * internet info, host data and view settings. It has no methods, so anything filling it must keep
 * its fields consistent, and readers must expect nulls wherever no default is given.
 */
package com.renledex.android.fing.engine.model.net;

import api.client.NetworkNode;
import api.client.NetworkProbe;
import com.renledex.android.fing.engine.model.host.Host;
import com.renledex.android.fing.engine.model.host.HostDetails;
import com.renledex.android.fing.engine.model.host.Token;
import com.renledex.android.fing.engine.model.info.HostInfo;
import com.renledex.android.fing.engine.model.info.Summary;

import java.util.ArrayList;
import java.util.List;

/**
 * One network as the engine knows it: its interface, addresses, settings and what the cloud adds. The enum
 * fields start at the values a stored snapshot without them reads as.
 */
public class NetworkSnapshot {
    /**
     * No default, unlike the enums below, so it stays null until set.
     */
    public Ipv6Support ipv6Support;
    public NetworkInterface networkInterface;
    public NetworkConfig networkConfig;
    public int discoveryRound;
    /**
     * Null until set, unlike members, which starts as an empty list.
     */
    public List<Hop> hops;
    public NetworkType networkType = NetworkType.WIFI;
    public String networkId, ownerId, sourceId, name, description, location, comment, countryCode, city, origin, agentName, layout,
            agentVersion;
    /**
     * Primitive times and counts start at 0 when never set.
     */
    public long timestamp, inventoryTime, refreshTime, changeTime, syncTime, syncVersion, alertTime, updateTime, resetTime;
    public int nodeCount, inventoryCount, refreshCount, maxNodes;
    /**
     * Starts empty, so callers can add nodes without a null check.
     */
    public List<Node> members = new ArrayList<>();
    public NodeKey nodeKey = NodeKey.HWADDRESS;
    public SortOrder sortOrder = SortOrder.LASTCHANGE;
    public GroupingType groupingType = GroupingType.NONE;
    public NodeFilter nodeFilter = NodeFilter.ALL;
    public ViewMode viewMode = ViewMode.STANDARD;
    /**
     * Boxed, so null can mean no position, unlike 0.0.
     */
    public Double latitude, longitude;
    /**
     * Two InternetInfo values, the same shape InternetInfoChangeEvent takes as old and new.
     */
    public InternetInfo previousInternetInfo, internetInfo;
    /**
     * Both lists are null until set.
     */
    public List<HardwareAddress> macAddresses, oldMacAddresses;
    public IpSubnet subnet;
    public boolean readOnly, autoDiscovery, monitoring, alerting, slowDiscovery, paused, shared, archived, notificationsEnabled,
            trackingEnabled, securityEnabled, remoteEnabled;
    public IpAddress publicAddress, gatewayAddress, routerAddress;
    public HardwareAddress gatewayMacAddress, routerMacAddress;
    public List<String> domains;
    public HostInfo hostInfo;
    public Host host;
    public HostDetails hostDetails;
    public Summary summary;
    public List<Integer> attributes;
    /**
     * Starts at 0, not 1.
     */
    public float scale;
    public Bounds bounds;
    public Policy policy;
    public Routes routes;
    public Token token;
    // the engine's own state while it probes this network
    public NetworkNode node;
    public int progress;
    public boolean enrichmentEnabled;
    public NetworkProbe.ProbeState state;
}
