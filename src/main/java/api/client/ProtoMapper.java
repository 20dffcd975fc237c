/*
 * Converts between protobuf messages and the app's model objects in both directions, covering
 * nodes, network snapshots, events, hosts, routes, policies, user settings and related records.
 * All members are static and keep no state; the one shared field is the serviceOrder comparator
 * that collectServices sorts with. Readers check has* before each optional field and substitute
 * null, 0, -1 or an enum default, while writers set only values that are non-null or differ from
 * those sentinels, because generated protobuf setters throw on null. Composite converters such as
 * snapshotFromProto, nodeFromProto and eventFromProto call the smaller helpers, so changing a
 * helper or a sentinel affects both directions.
 */
package api.client;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.renledex.android.fing.engine.cloud.user.profile.Avatar;
import com.renledex.android.fing.engine.cloud.user.profile.Profile;
import com.renledex.android.fing.engine.cloud.user.usage.Bandwidth;
import com.renledex.android.fing.engine.model.event.ActivityEvent;
import com.renledex.android.fing.engine.model.event.AddressModeEvent;
import com.renledex.android.fing.engine.model.event.AgentStateEvent;
import com.renledex.android.fing.engine.model.event.BandwidthEvent;
import com.renledex.android.fing.engine.model.event.BlockEvent;
import com.renledex.android.fing.engine.model.event.DeviceRecordEvent;
import com.renledex.android.fing.engine.model.event.DiagnosticEvent;
import com.renledex.android.fing.engine.model.event.EndpointChangeEvent;
import com.renledex.android.fing.engine.model.event.EndpointListEvent;
import com.renledex.android.fing.engine.model.event.Event;
import com.renledex.android.fing.engine.model.event.HostEvent;
import com.renledex.android.fing.engine.model.event.InternetInfoChangeEvent;
import com.renledex.android.fing.engine.model.event.MembershipEvent;
import com.renledex.android.fing.engine.model.event.MessageEvent;
import com.renledex.android.fing.engine.model.event.NodeChangeEvent;
import com.renledex.android.fing.engine.model.event.NodeEvent;
import com.renledex.android.fing.engine.model.event.NodeLinkEvent;
import com.renledex.android.fing.engine.model.event.NodeStateEvent;
import com.renledex.android.fing.engine.model.event.NoteEvent;
import com.renledex.android.fing.engine.model.event.PortScanEvent;
import com.renledex.android.fing.engine.model.event.PresenceEvent;
import com.renledex.android.fing.engine.model.event.ReportEvent;
import com.renledex.android.fing.engine.model.host.Geolocation;
import com.renledex.android.fing.engine.model.host.Host;
import com.renledex.android.fing.engine.model.host.HostDetails;
import com.renledex.android.fing.engine.model.host.RelatedHost;
import com.renledex.android.fing.engine.model.host.Token;
import com.renledex.android.fing.engine.model.info.HostInfo;
import com.renledex.android.fing.engine.model.info.InfoExtras;
import com.renledex.android.fing.engine.model.info.Position;
import com.renledex.android.fing.engine.model.info.ServiceInfo;
import com.renledex.android.fing.engine.model.info.Summary;
import com.renledex.android.fing.engine.model.info.VendorInfo;
import com.renledex.android.fing.engine.model.net.AddressFamily;
import com.renledex.android.fing.engine.model.net.AddressScope;
import com.renledex.android.fing.engine.model.net.Alarm;
import com.renledex.android.fing.engine.model.net.Bounds;
import com.renledex.android.fing.engine.model.net.Endpoint;
import com.renledex.android.fing.engine.model.net.Feed;
import com.renledex.android.fing.engine.model.net.FeedAttribute;
import com.renledex.android.fing.engine.model.net.Gateway;
import com.renledex.android.fing.engine.model.net.GroupPort;
import com.renledex.android.fing.engine.model.net.GroupingType;
import com.renledex.android.fing.engine.model.net.HardwareAddress;
import com.renledex.android.fing.engine.model.net.HardwareInfo;
import com.renledex.android.fing.engine.model.net.Hop;
import com.renledex.android.fing.engine.model.net.Identity;
import com.renledex.android.fing.engine.model.net.InterfaceGroup;
import com.renledex.android.fing.engine.model.net.InternetInfo;
import com.renledex.android.fing.engine.model.net.Ip4Address;
import com.renledex.android.fing.engine.model.net.Ip6Address;
import com.renledex.android.fing.engine.model.net.IpAddress;
import com.renledex.android.fing.engine.model.net.IpSubnet;
import com.renledex.android.fing.engine.model.net.Ipv6Support;
import com.renledex.android.fing.engine.model.net.Label;
import com.renledex.android.fing.engine.model.net.Location;
import com.renledex.android.fing.engine.model.net.Neighbor;
import com.renledex.android.fing.engine.model.net.NetworkConfig;
import com.renledex.android.fing.engine.model.net.NetworkInfo;
import com.renledex.android.fing.engine.model.net.NetworkInterface;
import com.renledex.android.fing.engine.model.net.NetworkSnapshot;
import com.renledex.android.fing.engine.model.net.NetworkType;
import com.renledex.android.fing.engine.model.net.Node;
import com.renledex.android.fing.engine.model.net.NodeCategory;
import com.renledex.android.fing.engine.model.net.NodeFilter;
import com.renledex.android.fing.engine.model.net.NodeKey;
import com.renledex.android.fing.engine.model.net.OpenPorts;
import com.renledex.android.fing.engine.model.net.Policy;
import com.renledex.android.fing.engine.model.net.PolicyAction;
import com.renledex.android.fing.engine.model.net.PolicyRule;
import com.renledex.android.fing.engine.model.net.PolicyType;
import com.renledex.android.fing.engine.model.net.PortInfo;
import com.renledex.android.fing.engine.model.net.Protocol;
import com.renledex.android.fing.engine.model.net.Routes;
import com.renledex.android.fing.engine.model.net.Routing;
import com.renledex.android.fing.engine.model.net.SortOrder;
import com.renledex.android.fing.engine.model.net.Tag;
import com.renledex.android.fing.engine.model.net.TimeWindow;
import com.renledex.android.fing.engine.model.net.ViewMode;
import com.renledex.android.fing.engine.model.traffic.TrafficConnection;
import com.renledex.android.fing.engine.model.traffic.TrafficReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No constructor is declared, so the implicit public one exists, but nothing here needs an
 * instance.
 */
public class ProtoMapper {

    /**
     * Orders services ascending by scope, then port, then protocol, comparing enum ordinals, so
     * the result follows the declaration order of AddressScope and Protocol and changes if either
     * enum is reordered. Example: two services in the same scope, UDP on port 53 and TCP on port
     * 80, sort as 53 before 80 because the port decides before protocol is looked at. It holds no
     * state, so the single shared instance can be reused by every sort.
     */
    public static final Comparator<DeviceRecordEvent.Service> serviceOrder = new Comparator<DeviceRecordEvent.Service>() {
        @Override
        public int compare(DeviceRecordEvent.Service lhs, DeviceRecordEvent.Service rhs) {
            // Scope is compared first, so services in the same scope stay grouped together in the
            // sorted list.
            int result = compareInts(lhs.getScope().ordinal(),
                    rhs.getScope().ordinal());
            if (result != 0) {
                return result;
            }
            // Port only decides between services of the same scope; protocol is the last
            // tie-breaker, so TCP and UDP on one port end up next to each other.
            result = compareInts(lhs.getPort(), rhs.getPort());
            if (result != 0) {
                return result;
            }
            return compareInts(lhs.getProtocol().ordinal(), rhs.getProtocol().ordinal());
        }

        // Returns -1, 0 or 1 from direct comparisons rather than subtracting, so no difference can
        // overflow whatever the inputs.
        private int compareInts(int lhs, int rhs) {
            return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
        }
    };

    /**
     * Builds the Node from its hardware address and first IP, since the constructor needs both,
     * then copies each optional field only when the message has it, leaving the Node's own
     * defaults otherwise. The lists for events, aliases, neighbors, feeds and tags are set only
     * when the repeated field is non-empty, so an empty field leaves whatever list the Node starts
     * with.
     */
    public static Node nodeFromProto(NodeProto proto) {
        // addressFromProto returns null for a zero-length byte string and passes through any null
        // from decoding, so an absent MAC, an empty one and one that yields null all end up as
        // HardwareAddress.DEFAULT.
        HardwareAddress macAddress = proto.hasMacAddress() ? addressFromProto(proto.getMacAddress()) : null;
        if (macAddress == null) {
            macAddress = HardwareAddress.DEFAULT;
        }
        // With no addresses the node gets Ip4Address.DEFAULT; otherwise index 0 goes to the
        // constructor.
        IpAddress ipAddress = proto.getIpAddressCount() > 0 ? ipFromProto(proto.getIpAddress(0)) : Ip4Address.DEFAULT;
        Node node = new Node(macAddress, ipAddress);
        // Starts at 1 because index 0 was already passed to the constructor. Example: three
        // addresses put the first in the constructor and add the second and third here, in message
        // order.
        for (int i = 1; i < proto.getIpAddressCount(); i++) {
            node.addIpAddress(ipFromProto(proto.getIpAddress(i)));
        }
        if (proto.hasDnsName()) {
            node.setDnsName(proto.getDnsName());
        }
        if (proto.hasLocation()) {
            node.setLocation(locationFromProto(proto.getLocation()));
        }
        if (proto.hasCustomName()) {
            node.setCustomName(proto.getCustomName());
        }
        if (proto.hasNotes()) {
            node.setNotes(proto.getNotes());
        }
        if (proto.hasVendorName()) {
            node.setVendorName(proto.getVendorName());
        }
        if (proto.hasCategory()) {
            // The category string is the one nodeToProto writes with toString, and nodeToProto
            // omits UNDEFINED, so an absent category leaves the Node's default.
            node.setCategory(NodeCategory.parse(proto.getCategory()));
        }
        if (proto.hasNetbiosName()) {
            node.setNetbiosName(proto.getNetbiosName());
        }
        if (proto.hasNetbiosDomain()) {
            node.setNetbiosDomain(proto.getNetbiosDomain());
        }
        if (proto.hasBonjourName()) {
            node.setBonjourName(proto.getBonjourName());
        }
        if (proto.hasUpnpName()) {
            node.setUpnpName(proto.getUpnpName());
        }
        if (proto.hasTimeWindow()) {
            // rangeFromProto fills a missing start or end with 0 and a missing recurring flag with
            // false.
            node.setTimeWindow(rangeFromProto(proto.getTimeWindow()));
        }
        // An absent first-seen time is written as 0 rather than leaving whatever value the Node
        // was built with.
        node.setFirstSeenTime(proto.hasFirstSeenTime() ? proto.getFirstSeenTime() : 0L);
        // Only DOWN and INRANGE are matched explicitly; an absent state, STATE_UP or any other
        // value gives UP, whereas nodeToProto's own fallback for unmatched states is DOWN.
        if (proto.hasState() && proto.getState() == NodeProto.StateEnum.STATE_DOWN) {
            node.setState(Node.State.DOWN);
        } else if (proto.hasState() && proto.getState() == NodeProto.StateEnum.STATE_INRANGE) {
            node.setState(Node.State.INRANGE);
        } else {
            node.setState(Node.State.UP);
        }
        if (proto.hasLastChangeTime()) {
            node.setLastChangeTime(proto.getLastChangeTime());
        }
        if (proto.hasTypeName()) {
            node.setTypeName(proto.getTypeName());
        }
        if (proto.hasHostName()) {
            node.setHostName(proto.getHostName());
        }
        // The best host name prefers the user-set name and falls back to the plain host name; with
        // neither, setBestHostName is not called. nodeToProto writes getBestHostName back as the
        // user host name, so after a round trip the best name arrives through the first branch.
        if (proto.hasUserHostName()) {
            node.setBestHostName(proto.getUserHostName());
        } else if (proto.hasHostName()) {
            node.setBestHostName(proto.getHostName());
        }
        if (proto.hasDhcpName()) {
            node.setDhcpName(proto.getDhcpName());
        }
        if (proto.hasNetwork()) {
            node.setNetwork(networkFromProto(proto.getNetwork()));
        }
        if (proto.hasRouting()) {
            node.setRouting(routingFromProto(proto.getRouting()));
        }
        if (proto.hasPort()) {
            node.setPort(portFromProto(proto.getPort()));
        }
        if (proto.hasLabel()) {
            node.setLabel(labelFromProto(proto.getLabel()));
        }
        if (proto.hasIdentity()) {
            node.setIdentity(identityFromProto(proto.getIdentity()));
        }
        if (proto.hasHardwareInfo()) {
            node.setHardwareInfo(hardwareInfoFromProto(proto.getHardwareInfo()));
        }
        // nodeEventFromProto returns null for an event that has neither a state nor a link part;
        // such entries are dropped, so the list can be shorter than the event count, and it is
        // still set even if every entry was dropped.
        if (proto.getEventCount() > 0) {
            List<NodeEvent> events = new ArrayList<NodeEvent>(proto.getEventCount());
            for (int i = 0; i < proto.getEventCount(); i++) {
                NodeEvent event = nodeEventFromProto(proto.getEvent(i));
                if (event != null) {
                    events.add(event);
                }
            }
            node.setEvents(events);
        }
        // Aliases are copied in message order and duplicates are kept.
        if (proto.getAliasCount() > 0) {
            List<String> hostnameAliases = new ArrayList<String>(proto.getAliasCount());
            for (int i = 0; i < proto.getAliasCount(); i++) {
                hostnameAliases.add(proto.getAlias(i));
            }
            node.setAliases(hostnameAliases);
        }
        // Latency 0 means absent in both directions: it is read as 0 here and nodeToProto omits a
        // zero latency. Identifier, state and timestamp are read without has-checks, so missing
        // values take the protobuf field defaults.
        if (proto.getNeighborCount() > 0) {
            List<Neighbor> neighbours = new ArrayList<Neighbor>(proto.getNeighborCount());
            for (int i = 0; i < proto.getNeighborCount(); i++) {
                NeighborProto nb = proto.getNeighbor(i);
                long latency = nb.hasLatency() ? nb.getLatency() : 0;
                neighbours.add(new Neighbor(nb.getIdentifier(), linkStateFromProto(nb.getState()), latency, nb.getTimestamp()));
            }
            node.setNeighbors(neighbours);
        }
        // A present sub-message with no ports still sets an OpenPorts carrying its scan time and
        // an empty list, unlike an absent one, which leaves openPorts unset.
        if (proto.hasOpenPorts()) {
            List<Long> ports = new ArrayList<Long>(proto.getOpenPorts().getPortCount());
            for (int i = 0; i < proto.getOpenPorts().getPortCount(); i++) {
                ports.add(proto.getOpenPorts().getPort(i));
            }
            node.setOpenPorts(new OpenPorts(proto.getOpenPorts().getScanTime(), ports));
        }
        if (proto.hasStarred()) {
            node.setStarred(proto.getStarred());
        }
        if (proto.hasFlagged()) {
            node.setFlagged(proto.getFlagged());
        }
        // Current and previous alarms go through the same alarmFromProto, which uses -1 for each
        // missing time.
        if (proto.hasAlarm()) {
            node.setAlarm(alarmFromProto(proto.getAlarm()));
        }
        if (proto.hasPreviousAlarm()) {
            node.setPreviousAlarm(alarmFromProto(proto.getPreviousAlarm()));
        }
        // Each feed gets an immutable empty attribute list when it has no attributes; an attribute
        // with no value is kept with a null value rather than dropped.
        if (proto.getFeedCount() > 0) {
            List<Feed> feeds = new ArrayList<Feed>(proto.getFeedCount());
            for (int i = 0; i < proto.getFeedCount(); i++) {
                FeedProto feed = proto.getFeed(i);

                List<FeedAttribute> attributes;
                if (feed.getAttributeCount() > 0) {
                    attributes = new ArrayList<FeedAttribute>(feed.getAttributeCount());
                    for (int k = 0; k < feed.getAttributeCount(); k++) {
                        String name = feed.getAttribute(k).getName();
                        String value = feed.getAttribute(k).hasValue() ? feed.getAttribute(k).getValue() : null;
                        attributes.add(new FeedAttribute(name, value));
                    }
                } else {
                    attributes = Collections.emptyList();
                }

                // Feed name is read without a has-check; the other strings become null when absent
                // and the ranking becomes -1. nodeToProto always writes the ranking back, so a -1
                // ranking is stored explicitly after a round trip.
                String name = feed.getName();
                String author = feed.hasAuthor() ? feed.getAuthor() : null;
                String content = feed.hasContent() ? feed.getContent() : null;
                String link = feed.hasLink() ? feed.getLink() : null;
                String imageLink = feed.hasImageLink() ? feed.getImageLink() : null;
                String updateHours = feed.hasUpdateHours() ? feed.getUpdateHours() : null;
                String category = feed.hasCategory() ? feed.getCategory() : null;
                String language = feed.hasLanguage() ? feed.getLanguage() : null;
                double ranking = feed.hasRanking() ? feed.getRanking() : -1;
                feeds.add(new Feed(name, author, content, link, imageLink, updateHours, category, language, attributes, ranking));
            }
            node.setFeeds(feeds);
        }
        // Each tag copies its name and value as given, and tags keep message order.
        if (proto.getTagCount() > 0) {
            List<Tag> tags = new ArrayList<Tag>(proto.getEventCount());
            for (int i = 0; i < proto.getTagCount(); i++) {
                TagProto tag = proto.getTag(i);
                tags.add(new Tag(tag.getName(), tag.getValue()));
            }
            node.setTags(tags);
        }
        if (proto.hasComment()) {
            node.setComment(proto.getComment());
        }
        // Avatar.from turns the avatar field into the model type and is only called when the field
        // is present.
        if (proto.hasAvatar()) {
            node.setAvatar(Avatar.from(proto.getAvatar()));
        }
        if (proto.hasOwner()) {
            node.setOwner(proto.getOwner());
        }
        if (proto.hasScore()) {
            node.setScore(proto.getScore());
        }
        return node;
    }

    /**
     * Id, name and extras are set without checks, so a null in any of them throws
     * NullPointerException. snapshotToProto catches that case.
     */
    public static SummaryProto summaryToProto(Summary object) {
        // Title and description are written only when non-null, matching the hasTitle and
        // hasDescription checks in summaryFromProto.
        SummaryProto.Builder proto = SummaryProto.newBuilder();
        if (object.getTitle() != null) {
            proto.setTitle(object.getTitle());
        }
        if (object.getDescription() != null) {
            proto.setDescription(object.getDescription());
        }
        // extrasToProto always returns a built message, even for extras with neither a service nor
        // a vendor.
        proto.setId(object.getId());
        proto.setName(object.getName());
        proto.setTimestamp(object.getTimestamp());
        proto.setExtras(extrasToProto(object.getExtras()));
        return proto.build();
    }

    /**
     * Any type other than the two listed keeps the INTERNET_PAUSE default, so the resulting action
     * always has a type. The value is copied as is.
     */
    public static Routes.Action actionFromProto(ActionProto proto) {
        Routes.ActionType type = Routes.ActionType.ACTION_INTERNET_PAUSE;
        switch (proto.getType()) {
            case ACTION_INTERNET_PAUSE:
                type = Routes.ActionType.ACTION_INTERNET_PAUSE;
                break;
            case ACTION_BLOCK:
                type = Routes.ActionType.ACTION_BLOCK;
                break;
        }
        return new Routes.Action(type, proto.getValue());
    }

    /**
     * Returns null both for a null address and for one whose toBytes gives null, so callers must
     * check the result before passing it to a builder setter, which throws on null; nodeToProto,
     * configToProto and the snapshot writer's MAC lists do that check. ByteString.copyFrom copies
     * the bytes, so later changes to the array do not affect the message.
     */
    public static HardwareAddressProto addressToProto(HardwareAddress object) {
        if (object == null || object.toBytes() == null) {
            return null;
        }
        HardwareAddressProto.Builder proto = HardwareAddressProto.newBuilder();
        proto.setAddress(ByteString.copyFrom(object.toBytes()));
        return proto.build();
    }

    /**
     * Returns null for a null message and also for one with no routes, so an empty route list and
     * an absent one read back the same. Routes keep message order.
     */
    public static Routes routesFromProto(RoutesProto proto) {
        if (proto == null || proto.getRouteCount() == 0) {
            return null;
        }
        Routes object = new Routes();
        List<RouteProto> routeList = proto.getRouteList();
        for (int i = 0; i < routeList.size(); i++) {
            RouteProto routeProto = routeList.get(i);
            Routes.Action action = actionFromProto(routeProto.getAction());
            // A route without an id gets its list index as text, so the third route becomes "2";
            // routesToProto writes no id, so every route read back from its output gets its index
            // this way. A missing last-modified time becomes 0.
            Routes.Route route = new Routes.Route(
                    routeProto.hasId() ? routeProto.getId() : Integer.toString(i),
                    routeProto.getStartHour(),
                    routeProto.getStartMinute(),
                    routeProto.getEndHour(),
                    routeProto.getEndMinute(),
                    routeProto.getLabel(),
                    action, routeProto.getEnabled(),
                    routeProto.hasLastModified() ? routeProto.getLastModified() : 0);
            // Listed days are turned on one by one; days not listed keep the Route's initial
            // setting. routesToProto writes only the days that are on, from 1 to 7.
            for (Integer day : routeProto.getActiveDayList()) {
                route.setActiveOn(day, true);
            }
            object.addRoute(route);
        }
        return object;
    }

    /**
     * The family is derived from the address: IPV4 maps to IAF_4 and every other family to IAF_6.
     * ipFromProto ignores this field and chooses the type by byte length, so the bytes alone
     * decide the type on the way back. The object must be non-null.
     */
    public static IpAddressProto ipToProto(IpAddress object) {
        IpAddressProto.Builder proto = IpAddressProto.newBuilder();
        proto.setFamily(object.getFamily() == AddressFamily.IPV4 ? IpAddressProto.Family.IAF_4 : IpAddressProto.Family.IAF_6);
        proto.setAddress(ByteString.copyFrom(object.toBytes()));
        return proto.build();
    }

    /**
     * Name is read without a has-check; other strings become null, and reason and ttl become 0,
     * when absent. nodeToProto writes the reason only when it is above 0, so 0 stands for no
     * reason in both directions.
     */
    public static PortInfo portFromProto(PortInfoProto proto) {
        String name = proto.getName();
        String service = proto.hasService() ? proto.getService() : null;
        String protocol = proto.hasProtocol() ? proto.getProtocol() : null;
        String application = proto.hasApplication() ? proto.getApplication() : null;
        String state = proto.hasState() ? proto.getState() : null;
        int reason = proto.hasReason() ? proto.getReason() : 0;
        long ttl = proto.hasTtl() ? proto.getTtl() : 0;
        return new PortInfo(name, service, protocol, application, state, reason, ttl);
    }

    /**
     * Address and prefix length are both always written; subnetFromProto reads them back without
     * has-checks.
     */
    public static IpSubnetProto subnetToProto(IpSubnet object) {
        IpSubnetProto.Builder proto = IpSubnetProto.newBuilder();
        proto.setAddress(ipToProto(object.getAddress()));
        proto.setPrefixLength(object.getPrefixLength());
        return proto.build();
    }

    /**
     * Every rule message produces a PolicyRule, even one with neither target nor action, so the
     * rule count and order match the message. The type and each action go through parse on their
     * enums; their string forms come from name() in policyToProto and ruleToProtoBuilder.
     */
    public static Policy policyFromProto(PolicyProto proto) {
        Policy object = new Policy();
        if (proto.hasType()) {
            object.setType(PolicyType.parse(proto.getType()));
        }
        List<PolicyRule> rules = new ArrayList<PolicyRule>();
        for (PolicyRuleProto ruleProto : proto.getRuleList()) {
            PolicyRule rule = new PolicyRule();
            if (ruleProto.hasTarget()) {
                rule.setTarget(ruleProto.getTarget());
            }
            if (ruleProto.hasAction()) {
                rule.setAction(PolicyAction.parse(ruleProto.getAction()));
            }
            rules.add(rule);
        }
        object.setRules(rules);
        return object;
    }

    /**
     * A type without a case leaves the type field unset, and actionFromProto reads an unset or
     * unknown type as INTERNET_PAUSE.
     */
    public static ActionProto actionToProto(Routes.Action object) {
        ActionProto.Builder proto = ActionProto.newBuilder();
        proto.setValue(object.getValue());
        switch (object.getType()) {
            case ACTION_INTERNET_PAUSE:
                proto.setType(ActionProto.Type.ACTION_INTERNET_PAUSE);
                break;
            case ACTION_BLOCK:
                proto.setType(ActionProto.Type.ACTION_BLOCK);
                break;
        }
        return proto.build();
    }

    /**
     * Any value not listed falls back to LASTCHANGE, which is also sortOrderToProto's fallback.
     */
    public static SortOrder sortOrderFromProto(NetworkSnapshotProto.SortOrder proto) {
        // Switching on a null enum throws NullPointerException, so the argument must be non-null;
        // snapshotFromProto passes getSortOrder() without a has-check, which returns the field's
        // default when unset.
        switch (proto) {
            case SOTYPE_IPADDRESS:
                return SortOrder.IPADDRESS;
            case SOTYPE_HWADDRESS:
                return SortOrder.HWADDRESS;
            case SOTYPE_NAME:
                return SortOrder.NAME;
            case SOTYPE_STATE:
                return SortOrder.STATE;
            case SOTYPE_VENDOR:
                return SortOrder.VENDOR;
            case SOTYPE_LASTCHANGE:
                return SortOrder.LASTCHANGE;
            case SOTYPE_PRIORITY:
                return SortOrder.PRIORITY;
        }
        return SortOrder.LASTCHANGE;
    }

    /**
     * A null state throws NullPointerException at the switch. The trailing return is reached only
     * if the enum has a value with no case here.
     */
    public static NodeProto.LinkState linkStateToProto(Node.LinkState state) {
        switch (state) {
            case UP: return NodeProto.LinkState.SS_UP;
            case DOWN: return NodeProto.LinkState.SS_DOWN;
            case UNKNOWN: return NodeProto.LinkState.SS_UNKNOWN;
        }
        return NodeProto.LinkState.SS_UNKNOWN;
    }

    /**
     * Optional strings become null, empty repeated fields become an immutable empty list, and a
     * missing year becomes 0. nodeToProto writes the year unconditionally, so an absent year comes
     * back as an explicit 0.
     */
    public static HardwareInfo hardwareInfoFromProto(HardwareInfoProto proto) {
        String brand = proto.hasBrand() ? proto.getBrand() : null;
        String familyName = proto.hasFamilyName() ? proto.getFamilyName() : null;
        String hwVersion = proto.hasHardwareVersion() ? proto.getHardwareVersion() : null;
        List<String> supportedOSes;
        if (proto.getSupportedOsCount() > 0) {
            supportedOSes = new ArrayList<String>(proto.getSupportedOsCount());
            for (int i = 0; i < proto.getSupportedOsCount(); i++) {
                supportedOSes.add(proto.getSupportedOs(i));
            }
        } else {
            supportedOSes = Collections.emptyList();
        }
        List<String> supportedUpgrades;
        if (proto.getSupportedUpgradeCount() > 0) {
            supportedUpgrades = new ArrayList<String>(proto.getSupportedUpgradeCount());
            for (int i = 0; i < proto.getSupportedUpgradeCount(); i++) {
                supportedUpgrades.add(proto.getSupportedUpgrade(i));
            }
        } else {
            supportedUpgrades = Collections.emptyList();
        }
        long yearAnnounced = proto.hasYearAnnounced() ? proto.getYearAnnounced() : 0;
        return new HardwareInfo(brand, supportedOSes, familyName, hwVersion, supportedUpgrades, yearAnnounced);
    }

    /**
     * Returns null, not a message, when the node's MAC cannot be encoded, so callers must handle
     * null. Vendor name, type name, notes, UPnP name, host name, best host name, and within nested
     * parts the network id, label text and port name are set without null checks, and a generated
     * setter throws NullPointerException on null, so those must be non-null before calling.
     */
    public static NodeProto nodeToProto(Node object) {
        HardwareAddressProto macAddress = addressToProto(object.getMacAddress());
        if (macAddress == null) {
            return null;
        }
        NodeProto.Builder proto = NodeProto.newBuilder();
        proto.setMacAddress(macAddress);
        for (IpAddress ip : object.getIpAddresses()) {
            proto.addIpAddress(ipToProto(ip));
        }
        // Hidden, and further down starred and flagged, are written only when true; nodeFromProto
        // does not read hidden and sets starred and flagged only when present, so false and absent
        // mean the same.
        if (object.isHidden()) {
            proto.setHidden(true);
        }
        if (object.getLocation() != null) {
            proto.setLocation(locationToProto(object.getLocation()));
        }
        if (object.getCustomName() != null) {
            proto.setCustomName(object.getCustomName());
        }
        if (object.getDnsName() != null) {
            proto.setDnsName(object.getDnsName());
        }
        // Unlike nodeFromProto, whose fallback is UP, any state other than UP or INRANGE is
        // written as DOWN.
        if (object.getState() == Node.State.UP) {
            proto.setState(NodeProto.StateEnum.STATE_UP);
        } else if (object.getState() == Node.State.INRANGE) {
            proto.setState(NodeProto.StateEnum.STATE_INRANGE);
        } else {
            proto.setState(NodeProto.StateEnum.STATE_DOWN);
        }
        proto.setLastChangeTime(object.getLastChangeTime());
        proto.setFirstSeenTime(object.getFirstSeenTime());
        proto.setVendorName(object.getVendorName());
        proto.setTypeName(object.getTypeName());
        proto.setNotes(object.getNotes());
        // The network part is built inline rather than through a helper: its id is always written,
        // the optional strings only when non-null, and the gateway MAC only when addressToProto
        // can encode it. networkFromProto reads ipv6 and roaming without has-checks, matching
        // their unconditional writes here.
        if (object.getNetwork() != null) {
            NetworkInfoProto.Builder network = NetworkInfoProto.newBuilder();
            network.setId(object.getNetwork().getId());
            if (object.getNetwork().getSsid() != null) {
                network.setSsid(object.getNetwork().getSsid());
            }
            if (object.getNetwork().getBssid() != null) {
                network.setBssid(object.getNetwork().getBssid());
            }
            if (object.getNetwork().getGatewayMac() != null) {
                HardwareAddressProto gatewayMac = addressToProto(object.getNetwork().getGatewayMac());
                if (gatewayMac != null) {
                    network.setGatewayMac(gatewayMac);
                }
            }
            network.setIpv6(object.getNetwork().isIpv6());
            network.setRoaming(object.getNetwork().isRoaming());
            proto.setNetwork(network);
        }
        // Routing mirrors routingFromProto: defaults only when non-null, every interface name and
        // every group with its ports in order, and the timestamp always. getInterfaces and
        // getGroups are iterated directly, so they must be non-null; routingFromProto supplies
        // empty lists for them.
        if (object.getRouting() != null) {
            RoutingProto.Builder routing = RoutingProto.newBuilder();
            if (object.getRouting().getDefaultInterface() != null) {
                routing.setDefaultInterface(object.getRouting().getDefaultInterface());
            }
            if (object.getRouting().getDefaultGateway() != null) {
                routing.setDefaultGateway(object.getRouting().getDefaultGateway());
            }
            if (object.getRouting().getDefaultAddress() != null) {
                routing.setDefaultAddress(object.getRouting().getDefaultAddress());
            }
            for (String iface : object.getRouting().getInterfaces()) {
                routing.addInterface(iface);
            }
            for (InterfaceGroup group : object.getRouting().getGroups()) {
                InterfaceGroupProto.Builder iGrp = InterfaceGroupProto.newBuilder();
                iGrp.setName(group.getName());
                for (GroupPort port : group.getPorts()) {
                    GroupPortProto.Builder iPort = GroupPortProto.newBuilder();
                    iPort.setName(port.getName());
                    iPort.setValue(port.getValue());
                    iGrp.addPort(iPort);
                }
                routing.addGroup(iGrp);
            }
            routing.setTimestamp(object.getRouting().getTimestamp());
            proto.setRouting(routing);
        }
        // Hardware info writes the year unconditionally and iterates both lists directly, so they
        // must be non-null; hardwareInfoFromProto supplies immutable empty lists when none are
        // present.
        HardwareInfo deviceDetails = object.getHardwareInfo();
        if (deviceDetails != null) {
            HardwareInfoProto.Builder hardwareInfo = HardwareInfoProto.newBuilder();
            if (deviceDetails.getBrand() != null) {
                hardwareInfo.setBrand(deviceDetails.getBrand());
            }
            for (String supportedOs : deviceDetails.getSupportedOses()) {
                hardwareInfo.addSupportedOs(supportedOs);
            }
            if (deviceDetails.getFamilyName() != null) {
                hardwareInfo.setFamilyName(deviceDetails.getFamilyName());
            }
            if (deviceDetails.getHardwareVersion() != null) {
                hardwareInfo.setHardwareVersion(deviceDetails.getHardwareVersion());
            }
            for (String supportedUpgrade : deviceDetails.getSupportedUpgrades()) {
                hardwareInfo.addSupportedUpgrade(supportedUpgrade);
            }
            hardwareInfo.setYearAnnounced(deviceDetails.getYearAnnounced());
            proto.setHardwareInfo(hardwareInfo);
        }
        // Port info writes the reason only when above 0 and the ttl always; the other strings only
        // when non-null.
        PortInfo port = object.getPort();
        if (port != null) {
            PortInfoProto.Builder portBuilder = PortInfoProto.newBuilder();
            portBuilder.setName(port.getName());
            if (port.getService() != null) {
                portBuilder.setService(port.getService());
            }
            if (port.getProtocol() != null) {
                portBuilder.setProtocol(port.getProtocol());
            }
            if (port.getApplication() != null) {
                portBuilder.setApplication(port.getApplication());
            }
            if (port.getState() != null) {
                portBuilder.setState(port.getState());
            }
            if (port.getReason() > 0) {
                portBuilder.setReason(port.getReason());
            }
            portBuilder.setTtl(port.getTtl());
            proto.setPort(portBuilder);
        }
        // Label text is always written; icon and color are optional and read back as null when
        // absent.
        Label label = object.getLabel();
        if (label != null) {
            LabelProto.Builder lab = LabelProto.newBuilder();
            lab.setText(label.getText());
            if (label.getIcon() != null) {
                lab.setIcon(label.getIcon());
            }
            if (label.getColor() != null) {
                lab.setColor(label.getColor());
            }
            proto.setLabel(lab);
        }
        // Model version -1 is skipped because identityFromProto uses -1 for an absent version, so
        // the sentinel survives a round trip without being stored.
        Identity identity = object.getIdentity();
        if (identity != null) {
            IdentityProto.Builder identityBuilder = IdentityProto.newBuilder();
            if (identity.getAccuracy() != null) {
                identityBuilder.setAccuracy(identity.getAccuracy());
            }
            if (identity.getConfidence() != null) {
                identityBuilder.setConfidence(identity.getConfidence());
            }
            if (identity.getRegion() != null) {
                identityBuilder.setRegion(identity.getRegion());
            }
            if (identity.getCity() != null) {
                identityBuilder.setCity(identity.getCity());
            }
            if (identity.getModelVersion() != -1) {
                identityBuilder.setModelVersion(identity.getModelVersion());
            }
            proto.setIdentity(identityBuilder);
        }
        // Only NodeStateEvent and NodeLinkEvent are written; any other NodeEvent subclass is
        // skipped, since each branch adds the event itself and the builder created above is
        // discarded otherwise. nodeEventFromProto reads the same two kinds.
        for (NodeEvent baseEvent : object.getEvents()) {
            NodeEventProto.Builder event = NodeEventProto.newBuilder();
            event.setTimestamp(baseEvent.getTimestamp());
            if (baseEvent instanceof NodeStateEvent) {
                NodeStateEvent nodeStateEvent = (NodeStateEvent) baseEvent;
                NodeStateEventProto.Builder stateEvent = NodeStateEventProto.newBuilder();
                // Maps DOWN and UP directly and everything else to INRANGE, the same three-way
                // split nodeEventFromProto applies on read.
                stateEvent.setState(nodeStateEvent.getState() == Node.State.DOWN ? NodeProto.StateEnum.STATE_DOWN : nodeStateEvent.getState() == Node.State.UP ? NodeProto.StateEnum.STATE_UP : NodeProto.StateEnum.STATE_INRANGE);
                stateEvent.setLastChangeTime(nodeStateEvent.getLastChangeTime());
                event.setStateEvent(stateEvent);
                proto.addEvent(event);
            } else if (baseEvent instanceof NodeLinkEvent) {
                NodeLinkEvent nodeLinkEvent = (NodeLinkEvent) baseEvent;
                NodeLinkEventProto.Builder linkEvent = NodeLinkEventProto.newBuilder();
                linkEvent.setState(linkStateToProto(nodeLinkEvent.getState()));
                linkEvent.setValue(nodeLinkEvent.getValue());
                event.setLinkEvent(linkEvent);
                proto.addEvent(event);
            }
        }
        // Tags are null-checked here, unlike the events, aliases, neighbors and feeds lists, which
        // are iterated directly and so must be non-null.
        if (object.getTags() != null) {
            for (Tag tag : object.getTags()) {
                TagProto.Builder tagP = TagProto.newBuilder();
                tagP.setName(tag.getName());
                tagP.setValue(tag.getValue());
                proto.addTag(tagP);
            }
        }
        if (object.getNetbiosName() != null) {
            proto.setNetbiosName(object.getNetbiosName());
        }
        if (object.getNetbiosDomain() != null) {
            proto.setNetbiosDomain(object.getNetbiosDomain());
        }
        if (object.getBonjourName() != null) {
            proto.setBonjourName(object.getBonjourName());
        }
        if (object.isStarred()) {
            proto.setStarred(true);
        }
        if (object.isFlagged()) {
            proto.setFlagged(true);
        }
        // UNDEFINED is omitted; other categories are written in their toString form and read back
        // through NodeCategory.parse. getCategory must be non-null since equals is called on it.
        if (!object.getCategory().equals(NodeCategory.UNDEFINED)) {
            proto.setCategory(object.getCategory().toString());
        }
        proto.setUpnpName(object.getUpnpName());
        for (String alias : object.getAliases()) {
            proto.addAlias(alias);
        }
        // Neighbors are written in list order, each with its latency only when non-zero.
        for (Neighbor nb : object.getNeighbors()) {
            NeighborProto.Builder neighbor = NeighborProto.newBuilder();
            neighbor.setIdentifier(nb.getIdentifier());
            neighbor.setState(linkStateToProto(nb.getState()));
            neighbor.setTimestamp(nb.getTimestamp());
            if (nb.getLatency() != 0) {
                neighbor.setLatency(nb.getLatency());
            }
            proto.addNeighbor(neighbor);
        }
        // Open ports keep their scan time and order; an OpenPorts with no ports is still written,
        // which nodeFromProto reads back as an empty list.
        if (object.getOpenPorts() != null) {
            OpenPorts ports = object.getOpenPorts();
            OpenPortsProto.Builder iPorts = OpenPortsProto.newBuilder();
            iPorts.setScanTime(ports.getScanTime());
            for (Long openPort : ports.getPorts()) {
                iPorts.addPort(openPort);
            }
            proto.setOpenPorts(iPorts);
        }
        // Both names are written unconditionally, so both must be non-null; nodeFromProto later
        // prefers this user host name when choosing the best host name.
        proto.setHostName(object.getHostName());
        proto.setUserHostName(object.getBestHostName());
        // An end of 0 or less is omitted and reads back as 0 through rangeFromProto; start and
        // recurring are always written.
        if (object.getTimeWindow() != null) {
            TimeWindowProto.Builder timeWindow = TimeWindowProto.newBuilder();
            timeWindow.setStart(object.getTimeWindow().getStart());
            if (object.getTimeWindow().getEnd() > 0) {
                timeWindow.setEnd(object.getTimeWindow().getEnd());
            }
            timeWindow.setRecurring(object.getTimeWindow().isRecurring());
            proto.setTimeWindow(timeWindow);
        }
        // Each feed writes its name unconditionally and the other strings only when non-null;
        // attribute names and values are set directly, so each must be non-null.
        for (Feed simpleFeed : object.getFeeds()) {
            FeedProto.Builder feed = FeedProto.newBuilder();
            feed.setName(simpleFeed.getName());
            if (simpleFeed.getAuthor() != null) {
                feed.setAuthor(simpleFeed.getAuthor());
            }
            if (simpleFeed.getAuthor() != null) {
                feed.setAuthor(simpleFeed.getAuthor());
            }
            if (simpleFeed.getContent() != null) {
                feed.setContent(simpleFeed.getContent());
            }
            if (simpleFeed.getUpdateHours() != null) {
                feed.setUpdateHours(simpleFeed.getUpdateHours());
            }
            if (simpleFeed.getLink() != null) {
                feed.setLink(simpleFeed.getLink());
            }
            if (simpleFeed.getImageLink() != null) {
                feed.setImageLink(simpleFeed.getImageLink());
            }
            if (simpleFeed.getCategory() != null) {
                feed.setCategory(simpleFeed.getCategory());
            }
            if (simpleFeed.getLanguage() != null) {
                feed.setLanguage(simpleFeed.getLanguage());
            }
            for (FeedAttribute a : simpleFeed.getAttributes()) {
                FeedAttributeProto.Builder kvPair = FeedAttributeProto.newBuilder();
                kvPair.setName(a.getName());
                kvPair.setValue(a.getValue());
                feed.addAttribute(kvPair);
            }
            feed.setRanking(simpleFeed.getRanking());
            proto.addFeed(feed);
        }
        if (object.getAlarm() != null) {
            proto.setAlarm(alarmToProto(object.getAlarm()));
        }
        if (object.getPreviousAlarm() != null) {
            proto.setPreviousAlarm(alarmToProto(object.getPreviousAlarm()));
        }
        if (object.getDhcpName() != null) {
            proto.setDhcpName(object.getDhcpName());
        }
        // Kind is written by enum name; nodeFromProto does not read this field.
        if (object.getKind() != null) {
            proto.setKind(object.getKind().name());
        }
        if (object.getComment() != null) {
            proto.setComment(object.getComment());
        }
        // Score is always written, so nodeFromProto's hasScore check succeeds for every node
        // produced here.
        proto.setScore(object.getScore());
        return proto.build();
    }

    /**
     * Accuracy and confidence are read without has-checks, so an absent field yields the protobuf
     * default rather than null; region and city become null and the model version -1 when absent.
     */
    public static Identity identityFromProto(IdentityProto proto) {
        String accuracy = proto.getAccuracy();
        String confidence = proto.getConfidence();
        String region = proto.hasRegion() ? proto.getRegion() : null;
        String city = proto.hasCity() ? proto.getCity() : null;
        long modelVersion = proto.hasModelVersion() ? proto.getModelVersion() : -1;
        return new Identity(accuracy, confidence, region, city, modelVersion);
    }

    /**
     * Returns null for null input; snapshotToProto checks for null before calling.
     */
    public static TokenProto tokenToProto(Token object) {
        if (object == null) {
            return null;
        }
        TokenProto.Builder proto = TokenProto.newBuilder();
        proto.setValue(object.getValue());
        return proto.build();
    }

    /**
     * Text is read without a has-check; icon and color become null when absent.
     */
    public static Label labelFromProto(LabelProto proto) {
        String text = proto.getText();
        String icon = proto.hasIcon() ? proto.getIcon() : null;
        String color = proto.hasColor() ? proto.getColor() : null;
        return new Label(text, icon, color);
    }

    /**
     * Every field is optional and written only when non-null, so a Location with all nulls
     * produces an empty message that locationFromProto turns back into all nulls.
     */
    public static LocationProto locationToProto(Location object) {
        LocationProto.Builder proto = LocationProto.newBuilder();
        if (object.getCountryCode() != null) {
            proto.setCountryCode(object.getCountryCode());
        }
        if (object.getCountryName() != null) {
            proto.setCountryName(object.getCountryName());
        }
        if (object.getRegionName() != null) {
            proto.setRegionName(object.getRegionName());
        }
        if (object.getCityName() != null) {
            proto.setCityName(object.getCityName());
        }
        if (object.getPostalCode() != null) {
            proto.setPostalCode(object.getPostalCode());
        }
        if (object.getTimeZone() != null) {
            proto.setTimeZone(object.getTimeZone());
        }
        if (object.getContinent() != null) {
            proto.setContinent(object.getContinent());
        }
        return proto.build();
    }

    /**
     * Fills the Hop builder's fields directly and builds once at the end. The IP and MAC are read
     * without has-checks, and addressFromProto may leave the MAC null; optional addresses and host
     * name fall back to null and latency and ttl to 0. Alias addresses are decoded in order into a
     * new list.
     */
    public static Hop hopFromProto(HopProto proto) {
        Hop.Builder object = new Hop.Builder();
        object.ipAddress = ipFromProto(proto.getIpAddress());
        object.macAddress = addressFromProto(proto.getMacAddress());
        object.remoteAddress = proto.hasRemoteAddress() ? ipFromProto(proto.getRemoteAddress()) : null;
        object.localAddress = proto.hasLocalAddress() ? ipFromProto(proto.getLocalAddress()) : null;
        object.latency = proto.hasLatency() ? (int) proto.getLatency() : 0L;
        object.ttl = proto.hasTtl() ? proto.getTtl() : 0;
        object.hostName = proto.hasHostName() ? proto.getHostName() : null;
        object.aliasAddresses = new ArrayList<>();
        for (IpAddressProto ipAddress : proto.getAliasAddressList()) {
            object.aliasAddresses.add(ipFromProto(ipAddress));
        }
        return object.build();
    }

    /**
     * Returns null for null input. For each route the action is converted first, then times,
     * label, color, action and enabled flag are written; last-modified is written only when above
     * 0.
     */
    public static RoutesProto routesToProto(Routes object) {
        if (object == null) {
            return null;
        }
        RoutesProto.Builder proto = RoutesProto.newBuilder();
        for (Routes.Route route : object.getRoutes()) {
            ActionProto action = actionToProto(route.getAction());
            RouteProto.Builder iRoute = RouteProto.newBuilder();
            iRoute.setStartHour(route.getStartHour());
            iRoute.setStartMinute(route.getStartMinute());
            iRoute.setEndHour(route.getEndHour());
            iRoute.setEndMinute(route.getEndMinute());
            iRoute.setLabel(route.getLabel());
            iRoute.setColor(route.getColor());
            iRoute.setAction(action);
            iRoute.setEnabled(route.isEnabled());
            // days of the week are numbered 1 to 7
            for (int i = 1; i <= 7; i++) {
                if (route.isActiveOn(i)) {
                    iRoute.addActiveDay(i);
                }
            }
            if (route.getLastModified() > 0) {
                iRoute.setLastModified(route.getLastModified());
            }
            proto.addRoute(iRoute);
        }
        return proto.build();
    }

    /**
     * Copies a snapshot message into NetworkSnapshot fields one by one, leaving a field at its
     * initial value when the message lacks it, except where a default is assigned explicitly
     * (network type, node count, grouping, filter, view, origin). Order matters in two places:
     * internetInfo must be read before hostInfo because the host info takes its ISP name from it,
     * and networkType before attributes because attributes are kept only for IP networks.
     */
    public static NetworkSnapshot snapshotFromProto(NetworkSnapshotProto proto) {
        NetworkSnapshot object = new NetworkSnapshot();
        if (proto.hasIpv6Support()) {
            object.ipv6Support = ipv6SupportFromProto(proto.getIpv6Support());
        }
        if (proto.hasNetworkInterface()) {
            object.networkInterface = interfaceFromProto(proto.getNetworkInterface());
        }
        if (proto.hasNetworkConfig()) {
            object.networkConfig = configFromProto(proto.getNetworkConfig());
        }
        if (proto.hasDiscoveryRound()) {
            object.discoveryRound = proto.getDiscoveryRound();
        }
        // hops stays at its initial value when the message has none, rather than becoming an empty
        // list.
        if (proto.getHopCount() > 0) {
            object.hops = new ArrayList<Hop>(proto.getHopCount());
            for (HopProto hop : proto.getHopList()) {
                object.hops.add(hopFromProto(hop));
            }
        }
        // An absent network type reads as WIFI, the same value networkTypeFromProto uses for
        // unmatched types.
        object.networkType = proto.hasNetworkType() ? networkTypeFromProto(proto.getNetworkType()) : NetworkType.WIFI;
        // These scalars are read without has-checks, so missing values take protobuf defaults;
        // snapshotToProto writes all of them unconditionally.
        object.networkId = proto.getNetworkId();
        object.ownerId = proto.getOwnerId();
        object.timestamp = proto.getTimestamp();
        object.sourceId = proto.getSourceId();
        object.nodeCount = proto.hasNodeCount() ? proto.getNodeCount() : 0;
        // Any key other than NKEY_IPADDRESS, including an unset one, reads as HWADDRESS.
        // nodeKeyOf applies the same rule.
        object.nodeKey = NetworkSnapshotProto.NodeKey.NKEY_IPADDRESS.equals(proto.getNodeKey()) ? NodeKey.IPADDRESS : NodeKey.HWADDRESS;
        // Read without a has-check; an unset field returns the enum's default, and any value
        // sortOrderFromProto does not match becomes LASTCHANGE.
        object.sortOrder = sortOrderFromProto(proto.getSortOrder());
        // Each of these defaults matches what snapshotToProto omits: NONE grouping, ALL filter and
        // STANDARD view are never written, so their absence restores them.
        object.groupingType = proto.hasGroupingType() ? groupingTypeFromProto(proto.getGroupingType()) : GroupingType.NONE;
        object.nodeFilter = proto.hasNodeFilter() ? filterFromProto(proto.getNodeFilter()) : NodeFilter.ALL;
        object.viewMode = proto.hasViewMode() ? viewFromProto(proto.getViewMode()) : ViewMode.STANDARD;
        if (proto.hasName()) {
            object.name = proto.getName();
        }
        if (proto.hasDescription()) {
            object.description = proto.getDescription();
        }
        if (proto.hasLocation()) {
            object.location = proto.getLocation();
        }
        if (proto.hasComment()) {
            object.comment = proto.getComment();
        }
        if (proto.hasCountryCode()) {
            object.countryCode = proto.getCountryCode();
        }
        if (proto.hasCity()) {
            object.city = proto.getCity();
        }
        if (proto.hasLatitude()) {
            object.latitude = proto.getLatitude();
        }
        if (proto.hasLongitude()) {
            object.longitude = proto.getLongitude();
        }
        if (proto.hasPreviousInternetInfo()) {
            object.previousInternetInfo = internetInfoFromProto(proto.getPreviousInternetInfo());
        }
        // An absent origin becomes the literal "unknown"; snapshotToProto writes origin
        // unconditionally, so a snapshot read from its own output keeps the stored origin.
        if (proto.hasOrigin()) {
            object.origin = proto.getOrigin();
        } else {
            object.origin = "unknown";
        }
        // Time and count are taken only as a pair; if either is missing both stay at their initial
        // values.
        if (proto.hasInventoryTime() && proto.hasInventoryCount()) {
            object.inventoryTime = proto.getInventoryTime();
            object.inventoryCount = proto.getInventoryCount();
        }
        // The primary MAC opens the list and extras follow; extras are read only when the primary
        // decodes, and any extra that decodes to null is skipped. Example: a primary and two
        // extras, one of them empty, give a list of two. The list is wrapped unmodifiable.
        if (proto.hasMacAddress()) {
            HardwareAddress primary = addressFromProto(proto.getMacAddress());
            if (primary != null) {
                List<HardwareAddress> addresses = new ArrayList<HardwareAddress>();
                addresses.add(primary);
                for (int i = 0; i < proto.getExtraMacAddressCount(); i++) {
                    HardwareAddress address = addressFromProto(proto.getExtraMacAddress(i));
                    if (address != null) {
                        addresses.add(address);
                    }
                }
                object.macAddresses = Collections.unmodifiableList(addresses);
            }
        }
        // Old MACs are collected the same way, skipping entries that decode to null, without
        // needing a primary.
        if (proto.getOldMacAddressCount() > 0) {
            List<HardwareAddress> oldAddresses = new ArrayList<HardwareAddress>();
            for (int i = 0; i < proto.getOldMacAddressCount(); i++) {
                HardwareAddress address = addressFromProto(proto.getOldMacAddress(i));
                if (address != null) {
                    oldAddresses.add(address);
                }
            }
            object.oldMacAddresses = Collections.unmodifiableList(oldAddresses);
        }
        if (proto.hasSubnet()) {
            object.subnet = subnetFromProto(proto.getSubnet());
        }
        if (proto.hasReadOnly()) {
            object.readOnly = proto.getReadOnly();
        }
        if (proto.hasPublicAddress()) {
            object.publicAddress = ipFromProto(proto.getPublicAddress());
        }
        if (proto.hasGatewayMacAddress()) {
            object.gatewayMacAddress = addressFromProto(proto.getGatewayMacAddress());
        }
        if (proto.hasGatewayAddress()) {
            object.gatewayAddress = ipFromProto(proto.getGatewayAddress());
        }
        if (proto.hasRouterMacAddress()) {
            object.routerMacAddress = addressFromProto(proto.getRouterMacAddress());
        }
        if (proto.hasRouterAddress()) {
            object.routerAddress = ipFromProto(proto.getRouterAddress());
        }
        if (proto.hasAutoDiscovery()) {
            object.autoDiscovery = proto.getAutoDiscovery();
        }
        // No domains gives an immutable empty list; otherwise the copy is wrapped unmodifiable, so
        // domains is set on both paths and callers cannot change it.
        if (proto.getDomainCount() == 0) {
            object.domains = Collections.emptyList();
        } else {
            object.domains = new ArrayList<String>(proto.getDomainCount());
            for (int i = 0; i < proto.getDomainCount(); i++) {
                object.domains.add(proto.getDomain(i));
            }
            object.domains = Collections.unmodifiableList(object.domains);
        }
        if (proto.hasInternetInfo()) {
            object.internetInfo = internetInfoFromProto(proto.getInternetInfo());
        }
        // The ISP name is overwritten from internetInfo, or set to null when there is none, so
        // internetInfo must already be assigned above.
        if (proto.hasHostInfo()) {
            object.hostInfo = hostInfoFromProto(proto.getHostInfo());
            object.hostInfo.setIspName(object.internetInfo != null ? object.internetInfo.getIspName() : null);
        }
        if (proto.hasHost()) {
            object.host = hostFromProto(proto.getHost());
        }
        if (proto.hasHostDetails()) {
            object.hostDetails = detailsFromProto(proto.getHostDetails());
        }
        if (proto.hasSummary()) {
            object.summary = summaryFromProto(proto.getSummary());
        }
        // Attributes are kept only for IP networks; for any other network type they are ignored
        // even when present.
        if (proto.hasAttributes() && object.networkType.equals(NetworkType.IP)) {
            List<Integer> attributes = new ArrayList<Integer>();
            for (int i = 0; i < proto.getAttributes().getValueCount(); i++) {
                attributes.add(proto.getAttributes().getValue(i));
            }
            object.attributes = Collections.unmodifiableList(attributes);
        }
        if (proto.hasRefreshCount()) {
            object.refreshCount = proto.getRefreshCount();
        }
        if (proto.hasRefreshTime()) {
            object.refreshTime = proto.getRefreshTime();
        }
        if (proto.hasChangeTime()) {
            object.changeTime = proto.getChangeTime();
        }
        if (proto.hasAgentName()) {
            object.agentName = proto.getAgentName();
        }
        if (proto.hasMonitoring()) {
            object.monitoring = proto.getMonitoring();
        }
        if (proto.hasAlerting()) {
            object.alerting = proto.getAlerting();
        }
        if (proto.hasScale()) {
            // scale is stored as a float, so the value from the message is narrowed by the cast.
            object.scale = (float) proto.getScale();
        }
        if (proto.hasLayout()) {
            object.layout = proto.getLayout();
        }
        if (proto.hasDiscoveryMode()) {
            // Only FDM_SLOWER sets slowDiscovery; any other present mode clears it, and when the
            // field is absent the flag keeps its initial value.
            object.slowDiscovery = (proto.getDiscoveryMode() == NetworkSnapshotProto.DiscoveryMode.FDM_SLOWER);
        }
        if (proto.hasBounds()) {
            BoundsProto bounds = proto.getBounds();
            // Bounds takes min latitude, min longitude, max latitude and max longitude in that
            // order.
            object.bounds = new Bounds(
                    bounds.getMinLatitude(), bounds.getMinLongitude(), bounds.getMaxLatitude(), bounds.getMaxLongitude());
        }
        if (proto.hasSyncTime()) {
            object.syncTime = proto.getSyncTime();
        }
        if (proto.hasSyncVersion()) {
            object.syncVersion = proto.getSyncVersion();
        }
        if (proto.hasAlertTime()) {
            object.alertTime = proto.getAlertTime();
        }
        if (proto.hasUpdateTime()) {
            object.updateTime = proto.getUpdateTime();
        }
        if (proto.hasResetTime()) {
            object.resetTime = proto.getResetTime();
        }
        if (proto.hasAgentVersion()) {
            object.agentVersion = proto.getAgentVersion();
        }
        if (proto.hasMaxNodes()) {
            object.maxNodes = proto.getMaxNodes();
        }
        if (proto.hasPolicy()) {
            object.policy = policyFromProto(proto.getPolicy());
        }
        // routesFromProto returns null for a routes message with no routes, so routes can be null
        // even when the field is present.
        if (proto.hasRoutes()) {
            object.routes = routesFromProto(proto.getRoutes());
        }
        if (proto.hasToken()) {
            object.token = tokenFromProto(proto.getToken());
        }
        if (proto.hasPaused()) {
            object.paused = proto.getPaused();
        }
        if (proto.hasShared()) {
            object.shared = proto.getShared();
        }
        if (proto.hasArchived()) {
            object.archived = proto.getArchived();
        }
        if (proto.hasNotificationsEnabled()) {
            object.notificationsEnabled = proto.getNotificationsEnabled();
        }
        if (proto.hasTrackingEnabled()) {
            object.trackingEnabled = proto.getTrackingEnabled();
        }
        if (proto.hasSecurityEnabled()) {
            object.securityEnabled = proto.getSecurityEnabled();
        }
        if (proto.hasRemoteEnabled()) {
            object.remoteEnabled = proto.getRemoteEnabled();
        }
        return object;
    }

    /**
     * Returns null for null input. The type is written by enum name and read back with
     * PolicyType.parse; each rule goes through ruleToProtoBuilder in list order.
     */
    public static PolicyProto policyToProto(Policy object) {
        if (object == null) {
            return null;
        }
        PolicyProto.Builder proto = PolicyProto.newBuilder();
        if (object.getType() != null) {
            proto.setType(object.getType().name());
        }
        if (object.getRules() != null && !object.getRules().isEmpty()) {
            for (PolicyRule rule : object.getRules()) {
                proto.addRule(ruleToProtoBuilder(rule));
            }
        }
        return proto.build();
    }

    /**
     * A null argument throws at the switch; any unlisted value falls back to ALL.
     */
    public static NodeFilter filterFromProto(NetworkSnapshotProto.Filter proto) {
        switch (proto) {
            case FILTER_ALL:
                return NodeFilter.ALL;
            case FILTER_ONLINE:
                return NodeFilter.ONLINE;
            case FILTER_OFFLINE:
                return NodeFilter.OFFLINE;
            case FILTER_UNRECOGNIZED:
                return NodeFilter.UNRECOGNIZED;
            case FILTER_ALERTED:
                return NodeFilter.ALERTED;
            case FILTER_STARRED:
                return NodeFilter.STARRED;
            case FILTER_FLAGGED:
                return NodeFilter.FLAGGED;
            case FILTER_BLOCKED:
                return NodeFilter.BLOCKED;
            case FILTER_WATCHED:
                return NodeFilter.WATCHED;
        }
        return NodeFilter.ALL;
    }

    /**
     * Each time uses -1 for absent: it is skipped here and alarmFromProto restores -1 when the
     * field is missing. Enabled is written only when true, and alarmFromProto treats a missing
     * flag as false. Kind is always written.
     */
    public static AlarmProto alarmToProto(Alarm object) {
        AlarmProto.Builder proto = AlarmProto.newBuilder();
        if (object.getStartTime() != -1) {
            proto.setStartTime(object.getStartTime());
        }
        if (object.getEndTime() != -1) {
            proto.setEndTime(object.getEndTime());
        }
        if (object.getSnoozeTime() != -1) {
            proto.setSnoozeTime(object.getSnoozeTime());
        }
        if (object.getLastFiredTime() != -1) {
            proto.setLastFiredTime(object.getLastFiredTime());
        }
        if (object.getNextFireTime() != -1) {
            proto.setNextFireTime(object.getNextFireTime());
        }
        if (object.isEnabled()) {
            proto.setEnabled(object.isEnabled());
        }
        if (object.getTitle() != null) {
            proto.setTitle(object.getTitle());
        }
        if (object.getMessage() != null) {
            proto.setMessage(object.getMessage());
        }
        if (object.getSound() != null) {
            proto.setSound(object.getSound());
        }
        if (object.getCategory() != null) {
            proto.setCategory(object.getCategory());
        }
        if (object.getIcon() != null) {
            proto.setIcon(object.getIcon());
        }
        if (object.getColor() != null) {
            proto.setColor(object.getColor());
        }
        if (object.getOwner() != null) {
            proto.setOwner(object.getOwner());
        }
        proto.setKind(object.getKind());
        return proto.build();
    }

    /**
     * A null argument throws at the switch; any value without a case here becomes NONE.
     */
    public static GroupingType groupingTypeFromProto(NetworkSnapshotProto.GroupingType proto) {
        switch (proto) {
            case BGTYPE_STATE:
                return GroupingType.STATE;
            case BGTYPE_LAST_CHANGE:
                return GroupingType.LAST_CHANGE;
            case BGTYPE_LOCATION:
                return GroupingType.LOCATION;
            case BGTYPE_DEVICE_CATEGORY:
                return GroupingType.DEVICE_CATEGORY;
            case BGTYPE_USER_CATEGORY:
                return GroupingType.USER_CATEGORY;
            case BGTYPE_USER:
                return GroupingType.USER;
        }
        return GroupingType.NONE;
    }

    /**
     * Returns the builder rather than a built message because policyToProto passes it straight to
     * addRule. Target and action are optional; the action is written by enum name for
     * PolicyAction.parse to read back.
     */
    public static PolicyRuleProto.Builder ruleToProtoBuilder(PolicyRule object) {
        PolicyRuleProto.Builder builder = PolicyRuleProto.newBuilder();
        if (object.getTarget() != null) {
            builder.setTarget(object.getTarget());
        }
        if (object.getAction() != null) {
            builder.setAction(object.getAction().name());
        }
        return builder;
    }

    /**
     * Missing start or end becomes 0; recurring is true only when present and set.
     */
    public static TimeWindow rangeFromProto(TimeWindowProto proto) {
        return new TimeWindow(proto.hasStart() ? proto.getStart() : 0L,
                proto.hasEnd() ? proto.getEnd() : 0L, proto.hasRecurring() && proto.getRecurring());
    }

    /**
     * Collects open connections from the routed status, stamped with the given scope and skipping
     * closed ones, then adds each advertised service unless containsService finds a PUBLIC TCP
     * entry on the same port already in the list, and finally sorts by serviceOrder. Because
     * containsService checks the growing list, a port advertised twice is added once. Example:
     * with scope PRIVATE, a routed TCP 22 connection and advertised ports 22 and 80 give three
     * entries, since PRIVATE 22 does not match; with scope PUBLIC the advertised 22 is skipped and
     * two remain.
     */
    public static List<DeviceRecordEvent.Service> collectServices(DeviceRecordProto device, AddressScope scope) {
        List<DeviceRecordEvent.Service> result = new ArrayList<DeviceRecordEvent.Service>();
        if (device.hasStatusResponse()) {
            DeviceStatusProto status = device.getStatusResponse().getStatus();
            if (status.hasRoutedStatus()) {
                for (ConnectionProto proto : status.getRoutedStatus().getConnectionList()) {
                    if (!proto.getOpen()) {
                        continue;
                    }
                    DeviceRecordEvent.Service service = connectionToService(proto);
                    service.setScope(scope);
                    result.add(service);
                }
            }
        }

        for (ServiceProto serviceProto : device.getServices().getServiceList()) {
            if (containsService(serviceProto, result)) {
                continue;
            }
            result.add(serviceOf(serviceProto));
        }

        Collections.sort(result, serviceOrder);
        return result;
    }

    /**
     * Returns null both for null input and for any unmatched value; snapshotToProto writes IPv6
     * support only when non-null, so null means the field is omitted.
     */
    public static Ipv6Support ipv6SupportFromProto(NetworkSnapshotProto.Ipv6Support proto) {
        if (proto != null) {
            switch (proto) {
                case I6S_NONE:
                    return Ipv6Support.NONE;
                case I6S_LOCAL:
                    return Ipv6Support.LOCAL;
                case I6S_INTERNET:
                    return Ipv6Support.I6S_INTERNET;
            }
        }
        return null;
    }

    // True when a public TCP service on the same port is already listed.
    public static boolean containsService(ServiceProto serviceProto, List<DeviceRecordEvent.Service> services) {
        // Only scope, protocol and port are compared; names, products and versions play no part.
        for (DeviceRecordEvent.Service service : services) {
            if (service.getScope() != AddressScope.PUBLIC || service.getProtocol() != Protocol.TCP
                    || service.getPort() != serviceProto.getPort())
                continue;
            return true;
        }
        return false;
    }

    /**
     * A null argument throws at the switch; unmatched values become WIFI, whereas
     * networkTypeToProto's fallback is NTYPE_IP.
     */
    public static NetworkType networkTypeFromProto(NetworkSnapshotProto.NetworkType proto) {
        switch (proto) {
            case NTYPE_WIFI:
                return NetworkType.WIFI;
            case NTYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case NTYPE_IP:
                return NetworkType.IP;
            case NTYPE_ETHWIFI:
                return NetworkType.ETHWIFI;
        }
        return NetworkType.WIFI;
    }

    /**
     * Compares the device's own IP with the public address reported in its status. The routed
     * status is checked first, and when it carries a public address its answer is final; the
     * bridged status is consulted only otherwise. PUBLIC means the two addresses are equal,
     * PRIVATE that they differ, and UNKNOWN that no public address is reported. addressOf follows
     * the same order, so both use the same public address.
     */
    public static AddressScope addressScope(DeviceRecordProto record) {
        if (record.hasStatusResponse()) {
            DeviceStatusProto status = record.getStatusResponse().getStatus();
            if (status.hasRoutedStatus()) {
                RoutedStatusProto routedStatus = status.getRoutedStatus();
                if (routedStatus.hasPublicAddress()) {
                    IpAddress publicAddress = ipFromProto(routedStatus.getPublicAddress());
                    if (ipFromProto(record.getDevice().getIpAddress()).equals(publicAddress))
                        return AddressScope.PUBLIC;
                    return AddressScope.PRIVATE;
                }
            }

            if (status.hasBridgedStatus()) {
                BridgedStatusProto bridgedStatus = status.getBridgedStatus();
                if (bridgedStatus.hasPublicAddress()) {
                    IpAddress publicAddress = ipFromProto(bridgedStatus.getPublicAddress());
                    if (ipFromProto(record.getDevice().getIpAddress()).equals(publicAddress))
                        return AddressScope.PUBLIC;
                    return AddressScope.PRIVATE;
                }
            }
        }

        return AddressScope.UNKNOWN;
    }

    /**
     * A null argument throws at the switch and unmatched values become STANDARD. NVF_SIMPLE maps
     * to SIMPLIFIED, and viewToProto maps it back.
     */
    public static ViewMode viewFromProto(NetworkSnapshotProto.ViewMode proto) {
        switch (proto) {
            case NVF_STANDARD:
                return ViewMode.STANDARD;
            case NVF_SIMPLE:
                return ViewMode.SIMPLIFIED;
            case NVF_TECHNICAL:
                return ViewMode.TECHNICAL;
        }
        return ViewMode.STANDARD;
    }

    /**
     * Uses the same rule as snapshotFromProto: only NKEY_IPADDRESS selects IPADDRESS.
     */
    public static NodeKey nodeKeyOf(NetworkSnapshotProto proto) {
        return NetworkSnapshotProto.NodeKey.NKEY_IPADDRESS.equals(proto.getNodeKey())
                ? NodeKey.IPADDRESS : NodeKey.HWADDRESS;
    }

    /**
     * Host name, address, provider and timestamp are read without has-checks; a missing distance
     * becomes 0 and missing geolocations and interface become null.
     */
    public static Host hostFromProto(HostProto proto) {
        return new Host(
                proto.getHostName(), proto.getAddress(), proto.getProvider(), proto.hasDistance() ? proto.getDistance() : 0,
                proto.hasGeolocation() ? geoFromProto(proto.getGeolocation()) : null,
                proto.hasInverseGeolocation() ? geoFromProto(proto.getInverseGeolocation()) : null,
                proto.getTimestamp(),
                proto.hasNetworkInterface() ? interfaceFromProto(proto.getNetworkInterface()) : null
        );
    }

    /**
     * Missing strings become null and a missing accuracy 0; geoToProto writes accuracy only when
     * above 0, so 0 means absent both ways.
     */
    public static Geolocation geoFromProto(GeolocationProto proto) {
        return new Geolocation(
                proto.hasCountry() ? proto.getCountry() : null, proto.hasRegion() ? proto.getRegion() : null,
                proto.hasCity() ? proto.getCity() : null, proto.hasAccuracy() ? proto.getAccuracy() : 0
        );
    }

    /**
     * Neighbors and related hosts are always set, as new lists in message order that may be empty;
     * the two times are set only when present.
     */
    public static HostDetails detailsFromProto(HostDetailsProto proto) {
        HostDetails object = new HostDetails();
        if (proto.hasHost()) {
            object.setHost(hostRecordFromProto(proto.getHost()));
        }
        List<RelatedHost> neighbors = new ArrayList<RelatedHost>();
        for (RelatedHostProto neighbor : proto.getNeighborList()) {
            neighbors.add(hostRecordFromProto(neighbor));
        }
        object.setNeighbors(neighbors);
        List<RelatedHost> related = new ArrayList<RelatedHost>();
        for (RelatedHostProto relatedHost : proto.getRelatedList()) {
            related.add(hostRecordFromProto(relatedHost));
        }
        object.setRelated(related);
        if (proto.hasCreatedTime()) {
            object.setCreatedTime(proto.getCreatedTime());
        }
        if (proto.hasUpdatedTime()) {
            object.setUpdatedTime(proto.getUpdatedTime());
        }
        return object;
    }

    /**
     * Empty strings count as absent: the host name falls back to the reverse name when empty, and
     * address, country, region and city become null when empty. Missing RTT values become
     * Double.MIN_VALUE, the smallest positive double rather than a negative number;
     * hostRecordToProto writes all four RTTs unconditionally, so after a round trip that value is
     * stored explicitly. Coordinates, distance, port and timestamp default to 0.
     */
    public static RelatedHost hostRecordFromProto(RelatedHostProto proto) {
        RelatedHost.Builder builder = RelatedHost.newBuilder();
        builder.setHostName(!TextUtils.isEmpty(proto.getHostName()) ? proto.getHostName() : (proto.hasReverseName() ? proto.getReverseName() : null));
        builder.setAddress(!TextUtils.isEmpty(proto.getAddress()) ? proto.getAddress() : null);
        builder.setCountry(!TextUtils.isEmpty(proto.getCountry()) ? proto.getCountry() : null);
        builder.setRegion(!TextUtils.isEmpty(proto.getRegion()) ? proto.getRegion() : null);
        builder.setCity(!TextUtils.isEmpty(proto.getCity()) ? proto.getCity() : null);
        builder.setProvider(proto.getProvider());
        builder.setAsn(proto.getAsn());
        builder.setOrganization(proto.getOrganization());
        builder.setNetwork(proto.getNetwork());
        builder.setType(proto.getType());

        builder.setFirstHop(proto.getFirstHop());
        builder.setLastHop(proto.getLastHop());
        builder.setHopCount(proto.getHopCount());
        builder.setTtl(proto.getTtl());

        builder.setMinRtt(proto.hasMinRtt() ? proto.getMinRtt() : Double.MIN_VALUE);
        builder.setMaxRtt(proto.hasMaxRtt() ? proto.getMaxRtt() : Double.MIN_VALUE);
        builder.setAvgRtt(proto.hasAvgRtt() ? proto.getAvgRtt() : Double.MIN_VALUE);
        builder.setStdDevRtt(proto.hasStdDevRtt() ? proto.getStdDevRtt() : Double.MIN_VALUE);

        builder.setLatitude(proto.hasLatitude() ? proto.getLatitude() : 0);
        builder.setLongitude(proto.hasLongitude() ? proto.getLongitude() : 0);

        builder.setDistance(proto.hasDistance() ? proto.getDistance() : 0);
        builder.setPort(proto.hasPort() ? proto.getPort() : 0);
        builder.setTimestamp(proto.hasTimestamp() ? proto.getTimestamp() : 0);
        builder.setFlags(proto.getFlags());

        builder.setHostInfo(proto.hasHostInfo() ? hostInfoFromProto(proto.getHostInfo()) : null);

        return builder.build();
    }

    /**
     * Null-safe in both directions, matching tokenToProto.
     */
    public static Token tokenFromProto(TokenProto proto) {
        return (proto == null) ? null : new Token(proto.getValue());
    }

    /**
     * Uses only the first flow named "ALL" in the flow set and ignores every other flow; with no
     * such flow the result is all zeros. Missing peaks become 0, while download and upload are
     * read without has-checks.
     */
    public static Bandwidth bandwidthFromProto(BandwidthProto proto) {
        Endpoint endpoint = endpointFromProto(proto.getEndpoint());
        for (FlowProto flow : proto.getFlowSet().getFlowList()) {
            if (!flow.getName().equals("ALL")) {
                continue;
            }
            return new Bandwidth(endpoint,
                    flow.getDownload(), flow.getUpload(),
                    (flow.hasDownloadPeak() ? flow.getDownloadPeak() : 0),
                    (flow.hasUploadPeak() ? flow.getUploadPeak() : 0)
            );
        }
        return new Bandwidth(endpoint, 0, 0, 0, 0);
    }

    /**
     * Id and name are read without has-checks. A present gender other than MALE or FEMALE sets
     * nothing, so the builder's default stands, while an absent gender is set to UNKNOWN
     * explicitly. The picture bytes are copied out of the ByteString into a new array.
     */
    public static Profile profileFromProto(ProfileProto proto) {
        Profile.Builder builder = Profile.newBuilder();
        builder.setId(proto.getId());
        builder.setName(proto.getName());
        if (proto.hasEmail()) {
            builder.setEmail(proto.getEmail());
        }
        if (proto.hasNickname()) {
            builder.setNickname(proto.getNickname());
        }
        if (proto.hasBio()) {
            builder.setBio(proto.getBio());
        }
        if (proto.hasCountry()) {
            builder.setCountry(proto.getCountry());
        }
        if (proto.hasPicture()) {
            builder.setPicture(proto.getPicture().toByteArray());
        }
        if (proto.hasRole()) {
            builder.setRole(proto.getRole());
        }
        if (proto.hasAvatar()) {
            builder.setAvatar(Avatar.from(proto.getAvatar()));
        }
        if (proto.hasGender()) {
            switch (proto.getGender()) {
                case MALE:
                    builder.setGender(Profile.Gender.MALE);
                    break;
                case FEMALE:
                    builder.setGender(Profile.Gender.FEMALE);
                    break;
            }
        } else {
            builder.setGender(Profile.Gender.UNKNOWN);
        }
        return builder.build();
    }

    /**
     * A status other than OK, SUSPENDED or REVOKED leaves the status unset. The expiry is passed
     * to the Date constructor, which reads it as milliseconds since the epoch, and becomes null
     * when absent.
     */
    public static Subscription subscriptionFromProto(SubscriptionProto proto) {
        Subscription object = new Subscription();
        object.setId(proto.getId());
        object.setProductId(proto.getProductId());
        switch (proto.getStatus()) {
            case OK:
                object.setStatus(Subscription.Status.OK);
                break;
            case SUSPENDED:
                object.setStatus(Subscription.Status.SUSPENDED);
                break;
            case REVOKED:
                object.setStatus(Subscription.Status.REVOKED);
                break;
        }
        object.setExpiryDate(proto.hasExpiry() ? new Date(proto.getExpiry()) : null);
        object.setPlatform(proto.getPlatform());
        object.setRenewing(proto.getRenewing());
        object.setTrial(proto.getTrial());
        if (proto.hasOrderId()) {
            object.setOrderId(proto.getOrderId());
        }
        if (proto.hasToken()) {
            object.setToken(proto.getToken());
        }
        return object;
    }

    /**
     * Gateway fields are written only when a gateway exists. Local address, public address and
     * netmask go to ipToProto unconditionally and so must be non-null. Bindings whose MAC
     * addressToProto cannot encode are skipped, mirroring configFromProto, which drops bindings
     * whose MAC does not decode.
     */
    public static NetworkConfigProto configToProto(NetworkConfig object) {
        NetworkConfigProto.Builder proto = NetworkConfigProto.newBuilder();
        proto.setId(object.getId());
        proto.setTimestamp(object.getTimestamp());
        if (object.getGateway() != null) {
            Gateway gateway = object.getGateway();
            proto.setSubnet(subnetToProto(gateway.getSubnet()));
            proto.setGatewayAddress(ipToProto(gateway.getGatewayAddress()));
            proto.setBroadcastAddress(ipToProto(gateway.getBroadcastAddress()));
            for (IpAddress ip : gateway.getDnsServers()) {
                proto.addDnsServer(ipToProto(ip));
            }
        }
        proto.setLocalAddress(ipToProto(object.getLocalAddress()));
        proto.setPublicAddress(ipToProto(object.getPublicAddress()));
        proto.setNetmask(ipToProto(object.getNetmask()));
        proto.setLeaseTime(object.getLeaseTime());
        for (NetworkConfig.AddressBinding binding : object.getBindings()) {
            HardwareAddressProto macAddress = addressToProto(binding.getMacAddress());
            if (macAddress == null) {
                continue;
            }
            IpAddressProto ipAddress = ipToProto(binding.getIpAddress());
            AddressBindingProto.Builder mapping = AddressBindingProto.newBuilder();
            mapping.setMacAddress(macAddress);
            mapping.setIpAddress(ipAddress);
            proto.addBinding(mapping);
        }
        return proto.build();
    }

    /**
     * Start, end and total bytes go to the constructor and the sample count only when present.
     * Connections are converted in order, and the list is set even when empty.
     */
    public static TrafficReport trafficFromProto(TrafficReportProto proto) {
        TrafficReport object = new TrafficReport(proto.getStartTime(), proto.getEndTime(), proto.getTotalBytes());
        if (proto.hasSampleCount()) {
            object.setSampleCount(proto.getSampleCount());
        }
        List<TrafficConnectionProto> connections = proto.getConnectionList();
        List<TrafficConnection> result = new ArrayList<TrafficConnection>();
        for (TrafficConnectionProto connection : connections) {
            result.add(connectionFromProto(connection));
        }
        object.setConnections(result);
        return object;
    }

    /**
     * Tags are joined with commas and userSettingsFromProto splits them on commas, so a tag that
     * itself contains a comma comes back as two; for example ["a", "b,c"] becomes "a,b,c" and
     * reads back as three tags. Account type, mail mode and message mode are switched on directly
     * and so must be non-null, while tech attitude and ISP alert type are null-checked first.
     */
    public static UserSettingsProto userSettingsToProto(UserSettings object) {
        UserSettingsProto.Builder builder = UserSettingsProto.newBuilder();
        builder.setUserId(object.getUserId());
        builder.setDisplayName(object.getDisplayName());
        builder.setFirstName(object.getFirstName());
        builder.setLastName(object.getLastName());
        builder.setLanguage(object.getLanguage());
        if (object.getCountry() != null) {
            builder.setCountry(object.getCountry());
        }
        if (object.getTimeZone() != null) {
            builder.setTimeZone(object.getTimeZone());
        }
        builder.setAge(object.getAge());
        builder.setCreatedTime(object.getCreatedTime());
        builder.setLoginCount(object.getLoginCount());
        builder.setTags(TextUtils.join(",", object.getTags()));
        // Account type travels as a plain string rather than an enum; userSettingsFromProto maps
        // any string it does not know to FREE.
        switch (object.getAccountType()) {
            case FREE:
                builder.setAccountType("FREE");
                break;
            case PREMIUM:
                builder.setAccountType("PREMIUM");
                break;
            case GOD:
                builder.setAccountType("GOD");
                break;
        }
        switch (object.getMailMode()) {
            case DISABLED:
                builder.setMailMode(UserSettingsProto.MailMode.MAIL_DISABLED);
                break;
            case SUMMARY:
                builder.setMailMode(UserSettingsProto.MailMode.MAIL_SUMMARY);
                break;
            case SUMMARY_PLAIN:
                builder.setMailMode(UserSettingsProto.MailMode.MAIL_SUMMARY_PLAIN);
                break;
            case SUBJECT:
                builder.setMailMode(UserSettingsProto.MailMode.MAIL_SUBJECT);
                break;
            case SUBJECT_PLAIN:
                builder.setMailMode(UserSettingsProto.MailMode.MAIL_SUBJECT_PLAIN);
                break;
        }
        switch (object.getMessageMode()) {
            case DISABLED:
                builder.setMessageMode(UserSettingsProto.MessageMode.MSG_DISABLED);
                break;
            case SINGLE:
                builder.setMessageMode(UserSettingsProto.MessageMode.MSG_SINGLE);
                break;
        }
        if (object.getTechAttitude() != null) {
            switch (object.getTechAttitude()) {
                case FEARS_TECH:
                    builder.setTechAttitude(UserSettingsProto.TechAttitude.TA_FEARS_TECH);
                    break;
                case HANDLES_TECH:
                    builder.setTechAttitude(UserSettingsProto.TechAttitude.TA_HANDLES_TECH);
                    break;
                case CONFIDENT_WITH_TECH:
                    builder.setTechAttitude(UserSettingsProto.TechAttitude.TA_CONFIDENT_WITH_TECH);
                    break;
                case PRO_OF_TECH:
                    builder.setTechAttitude(UserSettingsProto.TechAttitude.TA_PRO_OF_TECH);
                    break;
            }
        }
        if (object.getCompany() != null) {
            builder.setCompany(object.getCompany());
        }
        if (object.getJobTitle() != null) {
            builder.setJobTitle(object.getJobTitle());
        }
        if (object.getPhone() != null) {
            builder.setPhone(object.getPhone());
        }
        if (object.getAddress() != null) {
            builder.setAddress(object.getAddress());
        }
        if (object.getCity() != null) {
            builder.setCity(object.getCity());
        }
        if (object.getZipCode() != null) {
            builder.setZipCode(object.getZipCode());
        }
        if (object.getIspAlertType() != null) {
            switch (object.getIspAlertType()) {
                case DISABLED:
                    builder.setIspAlertType(UserSettingsProto.IspAlertType.IAT_DISABLED);
                    break;
                case ISP_IN_GEOLOC:
                    builder.setIspAlertType(UserSettingsProto.IspAlertType.IAT_ISP_IN_GEOLOC);
                    break;
            }
        }
        return builder.build();
    }

    /**
     * Source and destination go to the constructor; byte and packet counts are copied without
     * has-checks, so missing ones take protobuf defaults.
     */
    public static TrafficConnection connectionFromProto(TrafficConnectionProto proto) {
        TrafficConnection object = new TrafficConnection(proto.getSource(), proto.getDestination());
        object.setBytesIn(proto.getBytesIn());
        object.setBytesOut(proto.getBytesOut());
        object.setPacketsIn(proto.getPacketsIn());
        object.setPacketsOut(proto.getPacketsOut());
        return object;
    }

    /**
     * Each network in the group is converted with snapshotFromProto and added in message order.
     */
    public static NetworkSet groupFromProto(NetworkGroupMessage proto) {
        NetworkSet object = new NetworkSet();
        for (NetworkSnapshotProto network : proto.getNetworkList()) {
            object.add(snapshotFromProto(network));
        }
        return object;
    }

    /**
     * Parameters are converted in message order, and the group name is read without a has-check.
     */
    public static ParameterGroup groupFromProto(ParameterGroupProto proto) {
        List<Parameter> params = new ArrayList<Parameter>(proto.getParameterCount());
        for (ParameterProto param : proto.getParameterList()) {
            params.add(entryFromProto(param));
        }
        return new ParameterGroup(proto.getName(), params);
    }

    /**
     * Services from the advertised list carry no scope or protocol of their own, so each is marked
     * PUBLIC and TCP; containsService relies on exactly this pairing to spot duplicates. The name
     * prefers name, then alt name, and otherwise stays unset.
     */
    public static DeviceRecordEvent.Service serviceOf(ServiceProto serviceProto) {
        DeviceRecordEvent.Service service = new DeviceRecordEvent.Service();
        service.setScope(AddressScope.PUBLIC);
        service.setProtocol(Protocol.TCP);
        service.setPort(serviceProto.getPort());
        if (serviceProto.hasName()) {
            service.setName(serviceProto.getName());
        } else if (serviceProto.hasAltName()) {
            service.setName(serviceProto.getAltName());
        }
        if (serviceProto.hasProduct()) {
            service.setProduct(serviceProto.getProduct());
        }
        if (serviceProto.hasVersion()) {
            service.setVersion(serviceProto.getVersion());
        }
        return service;
    }

    /**
     * Latency and ttl are written only when above 0, and hopFromProto reads missing ones as 0. The
     * IP and the alias list are used directly and must be non-null.
     */
    public static HopProto hopToProto(Hop object) {
        HopProto.Builder proto = HopProto.newBuilder();
        proto.setIpAddress(ipToProto(object.getIpAddress()));
        proto.setMacAddress(addressToProto(object.getMacAddress()));
        if (object.getRemoteAddress() != null) {
            proto.setRemoteAddress(ipToProto(object.getRemoteAddress()));
        }
        if (object.getLocalAddress() != null) {
            proto.setLocalAddress(ipToProto(object.getLocalAddress()));
        }
        if (object.getLatency() > 0) {
            proto.setLatency(object.getLatency());
        }
        if (object.getTtl() > 0) {
            proto.setTtl(object.getTtl());
        }
        if (object.getHostName() != null) {
            proto.setHostName(object.getHostName());
        }
        for (IpAddress address : object.getAliasAddresses()) {
            proto.addAliasAddress(ipToProto(address));
        }
        return proto.build();
    }

    /**
     * Marks the service connected, and any protocol other than PROTO_TCP becomes UDP. Scope is not
     * set here; collectServices sets it afterwards. The remote address is read without a
     * has-check.
     */
    public static DeviceRecordEvent.Service connectionToService(ConnectionProto proto) {
        DeviceRecordEvent.Service service = new DeviceRecordEvent.Service();
        service.setConnected(true);
        service.setProtocol((proto.getProtocol() == ConnectionProto.Protocol.PROTO_TCP ? Protocol.TCP : Protocol.UDP));
        service.setPort(proto.getPort());
        service.setLocalPort(proto.getLocalPort());
        service.setRemoteAddress(ipFromProto(proto.getRemoteAddress()));
        if (proto.hasName()) {
            service.setName(proto.getName());
        }
        if (proto.hasRemoteEndpoint()) {
            service.setRemoteEndpoint(endpointFromProto(proto.getRemoteEndpoint()));
        }
        if (proto.hasVersion()) {
            service.setVersion(proto.getVersion());
        }
        return service;
    }

    /**
     * Only key, value and type are carried; the last two constructor arguments are always null
     * here, and entryToProto writes the same three fields.
     */
    public static Parameter entryFromProto(ParameterProto proto) {
        return new Parameter(
                proto.getKey(), proto.getValue(), proto.getType(), null, null);
    }

    /**
     * Checks the sub-event kinds in a fixed order and converts the first one present, so a message
     * with several set yields only the earliest in this chain; with none set it returns null.
     * Every branch uses the outer timestamp as the event time, and most resolve their endpoint
     * through endpointFromProto, which can return null.
     */
    public static Event eventFromProto(EventProto proto) {
        Event object = null;
        if (proto.hasAgentStateEvent()) {
            // Only ACTIVATED and CONNECTED are matched; any other state becomes DISCONNECTED.
            AgentStateEvent.State state = proto.getAgentStateEvent().getState() == AgentStateEventProto.State.AEE_ACTIVATED
                    ? AgentStateEvent.State.ACTIVATED : (proto.getAgentStateEvent().getState() == AgentStateEventProto.State.AEE_CONNECTED
                    ? AgentStateEvent.State.CONNECTED : AgentStateEvent.State.DISCONNECTED);
            object = new AgentStateEvent(proto.getTimestamp(), state);
        } else if (proto.hasNodeChangeEvent()) {
            NodeChangeEventProto subEvent = proto.getNodeChangeEvent();
            // Checked in the order NEWBLOCKED, NEW, UP, INRANGE; every other type becomes DOWN.
            NodeChangeEvent.Type type = subEvent.getType() == NodeChangeEventProto.Type.NDCE_NEWBLOCKED
                    ? NodeChangeEvent.Type.NEW_BLOCKED : (subEvent.getType() == NodeChangeEventProto.Type.NDCE_NEW
                    ? NodeChangeEvent.Type.NEW : (subEvent.getType() == NodeChangeEventProto.Type.NDCE_UP
                    ? NodeChangeEvent.Type.UP : (subEvent.getType() == NodeChangeEventProto.Type.NDCE_INRANGE
                    ? NodeChangeEvent.Type.INRANGE : NodeChangeEvent.Type.DOWN)));
            Endpoint target = endpointFromProto(subEvent.getEndpoint());
            // The event time falls back to the outer timestamp, and the alert flag is true unless
            // it is present and false.
            object = new NodeChangeEvent(proto.getTimestamp(), subEvent.hasEventTime()
                    ? subEvent.getEventTime() : proto.getTimestamp(), target, type, (!subEvent.hasAlert()
                    || subEvent.getAlert()));
        } else if (proto.hasInternetInfoChangeEvent()) {
            InternetInfo source = internetInfoFromProto(proto.getInternetInfoChangeEvent().getOldInfo());
            InternetInfo target = internetInfoFromProto(proto.getInternetInfoChangeEvent().getNewInfo());
            object = new InternetInfoChangeEvent(proto.getTimestamp(), source, target);
        } else if (proto.hasEndpointChangeEvent()) {
            Endpoint source = endpointFromProto(proto.getEndpointChangeEvent().getOldEndpoint());
            Endpoint target = endpointFromProto(proto.getEndpointChangeEvent().getNewEndpoint());
            object = new EndpointChangeEvent(proto.getTimestamp(), source, target);
        } else if (proto.hasBlockEvent()) {
            // Any type other than DBE_BLOCK becomes UNBLOCK, and the time window stays null when
            // absent.
            BlockEvent.Type type = proto.getBlockEvent().getType() == BlockEventProto.Type.DBE_BLOCK
                    ? BlockEvent.Type.BLOCK : BlockEvent.Type.UNBLOCK;
            TimeWindow range = proto.getBlockEvent().hasTimeWindow()
                    ? rangeFromProto(proto.getBlockEvent().getTimeWindow()) : null;
            Endpoint target = endpointFromProto(
                    proto.getBlockEvent().getEndpoint());
            object = new BlockEvent(proto.getTimestamp(), target, range, type);
        } else if (proto.hasDiagnosticEvent()) {
            DiagnosticEventProto subEvent = proto.getDiagnosticEvent();
            Endpoint target = endpointFromProto(subEvent.getEndpoint());
            object = new DiagnosticEvent(proto.getTimestamp(), target, subEvent.getDownload(),
                    subEvent.getUpload(), subEvent.getLatency(), subEvent.getJitter(),
                    subEvent.getPacketLoss(), subEvent.getServerName(), subEvent.getServerLocation());
        } else if (proto.hasReportEvent()) {
            ReportEventProto subEvent = proto.getReportEvent();
            Endpoint target = endpointFromProto(subEvent.getEndpoint());
            object = new ReportEvent(
                    proto.getTimestamp(), target, subEvent.getKind(), subEvent.getTitle(),
                    subEvent.getMessage(), subEvent.getSeverity());
        } else if (proto.hasHostEvent()) {
            HostEventProto subEvent = proto.getHostEvent();
            Endpoint target = endpointFromProto(subEvent.getEndpoint());
            HostProto host = subEvent.getHost();
            // Geolocations here are built directly from the inner getters, so a missing country,
            // region or city takes the protobuf default instead of null as in geoFromProto.
            // Distance here defaults to -1, whereas hostFromProto uses 0.
            Geolocation geolocation = null;
            if (subEvent.getHost().hasGeolocation()) {
                GeolocationProto geolocationProto = subEvent.getHost().getGeolocation();
                geolocation = new Geolocation(geolocationProto.getCountry(),
                        geolocationProto.getRegion(), geolocationProto.getCity(),
                        geolocationProto.getAccuracy());
            }
            Geolocation inverseGeolocation = null;
            if (subEvent.getHost().hasInverseGeolocation()) {
                GeolocationProto inverseGeolocationProto = subEvent.getHost().getInverseGeolocation();
                inverseGeolocation = new Geolocation(inverseGeolocationProto.getCountry(),
                        inverseGeolocationProto.getRegion(),
                        inverseGeolocationProto.getCity(),
                        inverseGeolocationProto.getAccuracy());
            }
            object = new HostEvent(
                    proto.getTimestamp(), target, host.getAddress(), host.getProvider(),
                    (host.hasDistance() ? host.getDistance() : -1), geolocation,
                    inverseGeolocation, host.getTimestamp());
        } else if (proto.hasDeviceRecordEvent()) {
            DeviceRecordProto record = proto.getDeviceRecordEvent().getRecord();
            // A removed record keeps only the record's own timestamp and reason; other records use
            // the outer event timestamp.
            if (record != null && record.getRemoved()) {
                object = new DeviceRecordEvent(record.getTimestamp(), record.getReason());
            } else if (record != null) {
                // wanted is true only when present and set.
                boolean wanted = record.hasWanted() && record.getWanted();
                IpAddress ipAddress = ipFromProto(record.getDevice().getIpAddress());
                String name = record.getDevice().hasName()
                        ? record.getDevice().getName() : null;
                String manufacturer = record.getDevice().hasManufacturer()
                        ? record.getDevice().getManufacturer() : null;
                String model = record.getDevice().hasModel()
                        ? record.getDevice().getModel() : null;
                // The same scope is passed on to collectServices, so routed connections are
                // stamped with the record's address scope.
                AddressScope scope = addressScope(record);
                IpAddress publicAddress = addressOf(record);
                // regular means a routed status is present and subscribed means a bridged one is;
                // both can be true at once.
                boolean regular = record.hasStatusResponse()
                        && record.getStatusResponse().getStatus().hasRoutedStatus();
                boolean subscribed = record.hasStatusResponse()
                        && record.getStatusResponse().getStatus().hasBridgedStatus();
                boolean available = record.getServices().getAvailable();
                // When the status has no node field, getNode returns the default message and
                // nodeFromProto builds a node with the DEFAULT hardware and IP addresses.
                Node node = record.hasStatusResponse()
                        ? nodeFromProto(record.getStatusResponse().getStatus().getNode()) : null;
                object = new DeviceRecordEvent(proto.getTimestamp(), wanted,
                        ipAddress, publicAddress, name, manufacturer,
                        model, scope, regular, subscribed,
                        available, collectServices(record, scope), node);
            }
        } else if (proto.hasBandwidthEvent()) {
            BandwidthEventProto subEvent = proto.getBandwidthEvent();
            Endpoint source = endpointFromProto(subEvent.getEndpoint());
            // Each bandwidth entry is reduced to its "ALL" flow by bandwidthFromProto.
            List<Bandwidth> flows = new ArrayList<Bandwidth>(subEvent.getFlowCount());
            for (BandwidthProto flowProto : subEvent.getFlowList()) {
                flows.add(bandwidthFromProto(flowProto));
            }
            object = new BandwidthEvent(proto.getTimestamp(), source,
                    subEvent.getPeriod(), flows);
        } else if (proto.hasActivityEvent()) {
            ActivityEventProto subEvent = proto.getActivityEvent();
            Endpoint target = endpointFromProto(subEvent.getEndpoint());
            object = new ActivityEvent(proto.getTimestamp(), target,
                    subEvent.getStartTime(), subEvent.getEndTime(), subEvent.getDuration());
        } else if (proto.hasPresenceEvent()) {
            PresenceEventProto subEvent = proto.getPresenceEvent();
            Endpoint target = endpointFromProto(subEvent.getEndpoint());
            object = new PresenceEvent(proto.getTimestamp(), target,
                    subEvent.getStatus(), subEvent.getSince());
        } else if (proto.hasNoteEvent()) {
            NoteEventProto subEvent = proto.getNoteEvent();
            Endpoint target = endpointFromProto(subEvent.getEndpoint());
            object = new NoteEvent(proto.getTimestamp(), target,
                    subEvent.getNote());
        } else if (proto.hasPortScanEvent()) {
            PortScanEventProto subEvent = proto.getPortScanEvent();
            Endpoint target = endpointFromProto(subEvent.getEndpoint());
            // Address and RTTs stay null when absent, using boxed Doubles so a missing RTT differs
            // from 0.
            List<OpenPort> ports = new ArrayList<OpenPort>(subEvent.getPortCount());
            for (int i = 0; i < subEvent.getPortCount(); i++) {
                OpenPortProto portProto = subEvent.getPort(i);
                OpenPort openPort = new OpenPort(portProto.getPort(),
                        portProto.getProtocol(), portProto.hasAddress() ? ipFromProto(portProto.getAddress()) : null,
                        portProto.hasMinRtt() ? Double.valueOf(portProto.getMinRtt()) : null,
                        portProto.hasMaxRtt() ? Double.valueOf(portProto.getMaxRtt()) : null);
                ports.add(openPort);
            }
            object = new PortScanEvent(proto.getTimestamp(), target,
                    subEvent.getScanTime(), ports);
        } else if (proto.hasMessageEvent()) {
            MessageEventProto subEvent = proto.getMessageEvent();
            object = new MessageEvent(proto.getTimestamp(), subEvent.getTitle(),
                    subEvent.getBody());
        } else if (proto.hasEndpointListEvent()) {
            EndpointListEventProto subEvent = proto.getEndpointListEvent();
            List<Endpoint> members = new ArrayList<Endpoint>(subEvent.getEndpointCount());
            for (EndpointProto member : subEvent.getEndpointList()) {
                members.add(endpointFromProto(member));
            }
            object = new EndpointListEvent(proto.getTimestamp(), members);
        } else if (proto.hasMembershipEvent()) {
            // Each member's profile is marked shared before being wrapped, and the permission list
            // is copied into a new ArrayList. Any action other than SVEE_JOINED becomes LEFT.
            MembershipEventProto subEvent = proto.getMembershipEvent();
            List<MembershipEvent.Member> members = new ArrayList<MembershipEvent.Member>();
            for (MembershipEventProto.Member memberProto : subEvent.getMemberList()) {
                Profile profile = profileFromProto(memberProto.getProfile());
                profile.setShared(true);
                MembershipEvent.Member member = new MembershipEvent.Member(profile,
                        memberProto.getRole(), memberProto.getJoinTime(),
                        memberProto.hasInviter() ? memberProto.getInviter() : null,
                        new ArrayList<>(memberProto.getPermissionList()));
                members.add(member);
            }
            object = new MembershipEvent(proto.getTimestamp(),
                    subEvent.getAction() == MembershipEventProto.Action.SVEE_JOINED
                            ? MembershipEvent.Action.JOINED : MembershipEvent.Action.LEFT, members,
                    subEvent.hasMessage() ? subEvent.getMessage() : null);
        } else if (proto.hasAddressModeEvent()) {
            AddressModeEventProto subEvent = proto.getAddressModeEvent();
            // Only ADDRMODE_STATIC gives STATIC and everything else DHCP; a missing lease time
            // becomes 0.
            AddressModeEvent.Mode mode = subEvent.getMode() == NetworkInterfaceProto.AddressMode.ADDRMODE_STATIC
                    ? AddressModeEvent.Mode.STATIC : AddressModeEvent.Mode.DHCP;
            object = new AddressModeEvent(proto.getTimestamp(), mode,
                    (subEvent.hasLeaseTime() ? subEvent.getLeaseTime() : 0L));
        }
        return object;
    }

    /**
     * Only present fields are set, so absent ones keep the builder's defaults. Connection state is
     * CONNECTED only for ACS_CONNECTED, and agent type is LITE only for FT_LITE, with HOME for any
     * other value.
     */
    public static AccountStatus accountStatusFromProto(AgentStatusProto proto) {
        AccountStatus.Builder object = AccountStatus.newBuilder();
        if (proto.hasId()) {
            object.setId(proto.getId());
        }
        if (proto.hasName()) {
            object.setName(proto.getName());
        }
        if (proto.hasConnectionState()) {
            object.setConnectionState(proto.getConnectionState() == AgentStatusProto.ConnectionState.ACS_CONNECTED
                    ? AccountStatus.ConnectionState.CONNECTED : AccountStatus.ConnectionState.DISCONNECTED);
        }
        if (proto.hasVersion()) {
            object.setVersion(proto.getVersion());
        }
        if (proto.hasAgentType()) {
            object.setAgentType(proto.getAgentType() == AgentStatusProto.AgentType.FT_LITE
                    ? AgentType.LITE : AgentType.HOME);
        }
        if (proto.hasPlatform()) {
            object.setPlatform(proto.getPlatform());
        }
        if (proto.hasLastSeenTime()) {
            object.setLastSeenTime(proto.getLastSeenTime());
        }
        if (proto.hasModel()) {
            object.setModel(proto.getModel());
        }
        if (proto.hasSerialNumber()) {
            object.setSerialNumber(proto.getSerialNumber());
        }
        if (proto.hasUptime()) {
            object.setUptime(proto.getUptime());
        }
        return object.build();
    }

    /**
     * Returns null when neither a state nor a link part is present, which nodeFromProto uses to
     * drop the event. A state event without its own last-change time takes the event timestamp.
     */
    public static NodeEvent nodeEventFromProto(NodeEventProto proto) {
        NodeEvent event = null;
        if (proto.hasStateEvent()) {
            NodeStateEventProto subEvent = proto.getStateEvent();
            Node.State state = subEvent.getState() == NodeProto.StateEnum.STATE_DOWN
                    ? Node.State.DOWN : subEvent.getState() == NodeProto.StateEnum.STATE_UP
                    ? Node.State.UP : Node.State.INRANGE;
            event = new NodeStateEvent(proto.getTimestamp(),
                    state, subEvent.hasLastChangeTime() ? subEvent.getLastChangeTime() : proto.getTimestamp());
        } else if (proto.hasLinkEvent()) {
            NodeLinkEventProto subEvent = proto.getLinkEvent();
            event = new NodeLinkEvent(proto.getTimestamp(),
                    linkStateFromProto(subEvent.getState()), subEvent.getValue());
        }
        return event;
    }

    /**
     * Host name, address, provider and timestamp are written unconditionally; geolocations and
     * interface only when non-null, and distance only when hasDistance reports it set.
     */
    public static HostProto hostToProto(Host object) {
        HostProto.Builder proto = HostProto.newBuilder();
        proto.setHostName(object.getHostName());
        proto.setAddress(object.getAddress());
        proto.setProvider(object.getProvider());
        proto.setTimestamp(object.getTimestamp());
        if (object.getGeolocation() != null) {
            proto.setGeolocation(geoToProto(object.getGeolocation()));
        }
        if (object.getInverseGeolocation() != null) {
            proto.setInverseGeolocation(geoToProto(object.getInverseGeolocation()));
        }
        if (object.hasDistance()) {
            proto.setDistance(object.getDistance());
        }
        if (object.getNetworkInterface() != null) {
            proto.setNetworkInterface(interfaceToProto(object.getNetworkInterface()));
        }
        return proto.build();
    }

    /**
     * Host name and address are read without has-checks, and every other field is set only when
     * present. Only three IoT usage values map to a sector; others leave it unset. The ISP name is
     * not read here; snapshotFromProto fills it afterwards.
     */
    public static HostInfo hostInfoFromProto(HostInfoProto proto) {
        HostInfo object = new HostInfo();
        object.setHostName(proto.getHostName());
        object.setAddress(proto.getAddress());
        if (proto.hasCountry()) {
            object.setCountry(proto.getCountry());
        }
        if (proto.hasCountryCode()) {
            object.setCountryCode(proto.getCountryCode());
        }
        if (proto.hasRegion()) {
            object.setRegion(proto.getRegion());
        }
        if (proto.hasRegionCode()) {
            object.setRegionCode(proto.getRegionCode());
        }
        if (proto.hasCity()) {
            object.setCity(proto.getCity());
        }
        if (proto.hasPostalCode()) {
            object.setPostalCode(proto.getPostalCode());
        }
        if (proto.hasIsp()) {
            object.setIsp(proto.getIsp());
        }
        if (proto.hasOrganization()) {
            object.setOrganization(proto.getOrganization());
        }
        if (proto.hasAsn()) {
            object.setAsn(proto.getAsn());
        }
        if (proto.hasLatitude()) {
            object.setLatitude(proto.getLatitude());
        }
        if (proto.hasLongitude()) {
            object.setLongitude(proto.getLongitude());
        }
        if (proto.hasTimeZone()) {
            object.setTimeZone(proto.getTimeZone());
        }
        if (proto.hasMobile()) {
            object.setMobile(proto.getMobile());
        }
        if (proto.hasProxy()) {
            object.setProxy(proto.getProxy());
        }
        if (proto.hasIotUsage()) {
            switch (proto.getIotUsage()) {
                case IOT_EDUCATION:
                    object.setSector(HostInfo.Sector.EDUCATION);
                    break;
                case IOT_COMMERCIAL:
                    object.setSector(HostInfo.Sector.COMMERCIAL);
                    break;
                case IOT_PUBLIC:
                    object.setSector(HostInfo.Sector.PUBLIC);
                    break;
            }
        }
        if (proto.hasHosting()) {
            object.setHosting(proto.getHosting());
        }
        if (proto.hasTimestamp()) {
            object.setTimestamp(proto.getTimestamp());
        }
        return object;
    }

    /**
     * When the city is null but coordinates exist, their toString form is stored in the city
     * field, so geoFromProto later returns that text as the city. Accuracy is written only when
     * above 0.
     */
    public static GeolocationProto geoToProto(Geolocation object) {
        GeolocationProto.Builder proto = GeolocationProto.newBuilder();
        if (object.getCountry() != null) {
            proto.setCountry(object.getCountry());
        }
        if (object.getRegion() != null) {
            proto.setRegion(object.getRegion());
        }
        if (object.getCity() != null) {
            proto.setCity(object.getCity());
        } else if (object.getCoordinates() != null) {
            proto.setCity(object.getCoordinates().toString());
        }
        if (object.getAccuracy() > 0) {
            proto.setAccuracy(object.getAccuracy());
        }
        return proto.build();
    }

    /**
     * Service name and id are read without has-checks and go to the constructor; URL, description
     * and icon only when present. Each vendor field is optional.
     */
    public static InfoExtras extrasFromProto(InfoExtrasProto proto) {
        InfoExtras object = new InfoExtras();
        if (proto.hasService()) {
            ServiceInfoProto service = proto.getService();
            ServiceInfo serviceInfo = new ServiceInfo(
                    service.getName(), service.getId());
            if (service.hasUrl()) {
                serviceInfo.setUrl(service.getUrl());
            }
            if (service.hasDescription()) {
                serviceInfo.setDescription(service.getDescription());
            }
            if (service.hasIcon()) {
                serviceInfo.setIcon(service.getIcon());
            }
            object.setService(serviceInfo);
        }
        if (proto.hasVendor()) {
            VendorInfoProto vendor = proto.getVendor();
            VendorInfo vendorInfo = new VendorInfo();
            if (vendor.hasName()) {
                vendorInfo.setName(vendor.getName());
            }
            if (vendor.hasWebsite()) {
                vendorInfo.setWebsite(vendor.getWebsite());
            }
            object.setVendor(vendorInfo);
        }
        return object;
    }

    /**
     * Display name and language default to an empty string while other missing strings become
     * null; birth year and household size default to -1 and other numbers to 0. Tags are split on
     * commas into a mutable ArrayList, so "a,b" gives [a, b]. Mail and message modes are read
     * without has-checks, and a value without a case leaves them unset.
     */
    public static UserSettings userSettingsFromProto(UserSettingsProto proto) {
        UserSettings object = new UserSettings();
        object.setUserId(proto.getUserId());
        object.setDisplayName(proto.hasDisplayName() ? proto.getDisplayName() : "");
        object.setFirstName(proto.hasFirstName() ? proto.getFirstName() : null);
        object.setLastName(proto.hasLastName() ? proto.getLastName() : null);
        object.setAge(proto.hasAge() ? proto.getAge() : 0);
        object.setCreatedTime(proto.hasCreatedTime() ? proto.getCreatedTime() : 0);
        object.setLoginCount(proto.hasLoginCount() ? proto.getLoginCount() : 0);
        object.setLanguage(proto.hasLanguage() ? proto.getLanguage() : "");
        object.setCountry(proto.hasCountry() ? proto.getCountry() : null);
        object.setTimeZone(proto.hasTimeZone() ? proto.getTimeZone() : null);
        object.setCompany(proto.hasCompany() ? proto.getCompany() : null);
        object.setJobTitle(proto.hasJobTitle() ? proto.getJobTitle() : null);
        object.setLastLoginTime(proto.hasLastLoginTime() ? proto.getLastLoginTime() : 0);
        object.setNewsletter(proto.hasNewsletter() ? proto.getNewsletter() : false);
        object.setTags(proto.hasTags() ? new ArrayList<String>(
                Arrays.asList(TextUtils.split(proto.getTags(), ","))) : new ArrayList<String>());
        object.setPhone(proto.hasPhone() ? proto.getPhone() : null);
        object.setAddress(proto.hasAddress() ? proto.getAddress() : null);
        object.setCity(proto.hasCity() ? proto.getCity() : null);
        object.setZipCode(proto.hasZipCode() ? proto.getZipCode() : null);
        object.setBirthYear(proto.hasBirthYear() ? proto.getBirthYear() : -1);
        object.setHouseholdSize(proto.hasHouseholdSize() ? proto.getHouseholdSize() : -1);
        // Any account type string other than the three known ones, or none at all, becomes FREE.
        if (proto.hasAccountType()) {
            String accountType = proto.getAccountType();
            switch (accountType) {
                case "FREE":
                    object.setAccountType(UserSettings.AccountType.FREE);
                    break;
                case "PREMIUM":
                    object.setAccountType(UserSettings.AccountType.PREMIUM);
                    break;
                case "GOD":
                    object.setAccountType(UserSettings.AccountType.GOD);
                    break;
                default:
                    object.setAccountType(UserSettings.AccountType.FREE);
                    break;
            }
        } else {
            object.setAccountType(UserSettings.AccountType.FREE);
        }
        if (proto.hasTechAttitude()) {
            switch (proto.getTechAttitude()) {
                case TA_FEARS_TECH:
                    object.setTechAttitude(UserSettings.TechAttitude.FEARS_TECH);
                    break;
                case TA_HANDLES_TECH:
                    object.setTechAttitude(UserSettings.TechAttitude.HANDLES_TECH);
                    break;
                case TA_CONFIDENT_WITH_TECH:
                    object.setTechAttitude(UserSettings.TechAttitude.CONFIDENT_WITH_TECH);
                    break;
                case TA_PRO_OF_TECH:
                    object.setTechAttitude(UserSettings.TechAttitude.PRO_OF_TECH);
                    break;
            }
        }
        switch (proto.getMailMode()) {
            case MAIL_DISABLED:
                object.setMailMode(UserSettings.MailMode.DISABLED);
                break;
            case MAIL_SUMMARY:
                object.setMailMode(UserSettings.MailMode.SUMMARY);
                break;
            case MAIL_SUMMARY_PLAIN:
                object.setMailMode(UserSettings.MailMode.SUMMARY_PLAIN);
                break;
            case MAIL_SUBJECT:
                object.setMailMode(UserSettings.MailMode.SUBJECT);
                break;
            case MAIL_SUBJECT_PLAIN:
                object.setMailMode(UserSettings.MailMode.SUBJECT_PLAIN);
                break;
        }
        switch (proto.getMessageMode()) {
            case MSG_DISABLED:
                object.setMessageMode(UserSettings.MessageMode.DISABLED);
                break;
            case MSG_SINGLE:
                object.setMessageMode(UserSettings.MessageMode.SINGLE);
                break;
        }
        if (proto.hasIspAlertType()) {
            switch (proto.getIspAlertType()) {
                case IAT_DISABLED:
                    object.setIspAlertType(UserSettings.IspAlertType.DISABLED);
                    break;
                case IAT_ISP_IN_GEOLOC:
                    object.setIspAlertType(UserSettings.IspAlertType.ISP_IN_GEOLOC);
                    break;
            }
        }
        // Trigger firings are keyed by name; if a name repeats, the later entry's time replaces
        // the earlier one.
        Map<String, Long> triggerFirings = new HashMap<String, Long>();
        for (int i = 0; i < proto.getTriggerFiringCount(); i++) {
            triggerFirings
                    .put(proto.getTriggerFiring(i).getName(), proto.getTriggerFiring(i).getTime());
        }
        object.setTriggerFirings(triggerFirings);
        object.setToken(proto.hasToken() ? proto.getToken() : null);
        return object;
    }

    /**
     * Extras are read without a has-check, so an absent field yields the default message, which
     * extrasFromProto turns into an InfoExtras with neither service nor vendor. Id, name and
     * timestamp are also read directly.
     */
    public static Summary summaryFromProto(SummaryProto proto) {
        Summary.Builder builder = Summary.newBuilder();
        builder.setId(proto.getId());
        builder.setName(proto.getName());
        builder.setTimestamp(proto.getTimestamp());
        builder.setExtras(extrasFromProto(proto.getExtras()));
        if (proto.hasTitle()) {
            builder.setTitle(proto.getTitle());
        }
        if (proto.hasDescription()) {
            builder.setDescription(proto.getDescription());
        }
        if (proto.hasPosition()) {
            builder.setPosition(positionFromProto(proto.getPosition()));
        }
        return builder.build();
    }

    /**
     * Each host record goes through hostRecordToProto, which returns null for a null record, and
     * null results are skipped. Neighbors and related hosts are written only when includeRelated
     * is true; snapshotToProto passes false, so a snapshot's host details carry only the main host
     * and the two times, and detailsFromProto then reads empty lists.
     */
    public static HostDetailsProto detailsToProto(HostDetails object, boolean includeRelated) {
        HostDetailsProto.Builder proto = HostDetailsProto.newBuilder();
        RelatedHostProto hostProto = hostRecordToProto(object.getHost());
        if (hostProto != null) {
            proto.setHost(hostProto);
        }
        if (includeRelated) {
            List<RelatedHost> neighbors = object.getNeighbors();
            if (neighbors != null && !neighbors.isEmpty()) {
                for (RelatedHost neighbor : neighbors) {
                    RelatedHostProto neighborProto = hostRecordToProto(neighbor);
                    if (neighborProto != null) {
                        proto.addNeighbor(neighborProto);
                    }
                }
            }
            List<RelatedHost> related = object.getRelated();
            if (related != null && !related.isEmpty()) {
                for (RelatedHost relatedHost : related) {
                    RelatedHostProto relatedProto = hostRecordToProto(relatedHost);
                    if (relatedProto != null) {
                        proto.addRelated(relatedProto);
                    }
                }
            }
        }
        proto.setCreatedTime(object.getCreatedTime());
        proto.setUpdatedTime(object.getUpdatedTime());
        return proto.build();
    }

    /**
     * Each coordinate and the accuracy are set only when present; absent ones keep Position's
     * defaults.
     */
    public static Position positionFromProto(PositionProto proto) {
        Position object = new Position();
        if (proto.hasLatitude()) {
            object.setLatitude(proto.getLatitude());
        }
        if (proto.hasLongitude()) {
            object.setLongitude(proto.getLongitude());
        }
        if (proto.hasAccuracy()) {
            object.setAccuracy(proto.getAccuracy());
        }
        return object;
    }

    /**
     * Returns null for null input; snapshotToProto calls this only for non-null values other than
     * ALL.
     */
    public static NetworkSnapshotProto.Filter filterToProto(NodeFilter object) {
        if (object == null) {
            return null;
        }
        switch (object) {
            case ALL:
                return NetworkSnapshotProto.Filter.FILTER_ALL;
            case ONLINE:
                return NetworkSnapshotProto.Filter.FILTER_ONLINE;
            case OFFLINE:
                return NetworkSnapshotProto.Filter.FILTER_OFFLINE;
            case UNRECOGNIZED:
                return NetworkSnapshotProto.Filter.FILTER_UNRECOGNIZED;
            case ALERTED:
                return NetworkSnapshotProto.Filter.FILTER_ALERTED;
            case FLAGGED:
                return NetworkSnapshotProto.Filter.FILTER_FLAGGED;
            case STARRED:
                return NetworkSnapshotProto.Filter.FILTER_STARRED;
            case BLOCKED:
                return NetworkSnapshotProto.Filter.FILTER_BLOCKED;
            case WATCHED:
                return NetworkSnapshotProto.Filter.FILTER_WATCHED;
        }
        return NetworkSnapshotProto.Filter.FILTER_ALL;
    }

    /**
     * Missing default interface, gateway and address become null, missing lists an immutable empty
     * list, and a missing timestamp 0. Each group's ports are copied in order into a new list.
     */
    public static Routing routingFromProto(RoutingProto proto) {
        String defaultInterface = proto.hasDefaultInterface() ? proto.getDefaultInterface() : null;
        String defaultGateway = proto.hasDefaultGateway() ? proto.getDefaultGateway() : null;
        String defaultAddress = proto.hasDefaultAddress() ? proto.getDefaultAddress() : null;
        List<String> interfaces;
        if (proto.getInterfaceCount() > 0) {
            interfaces = new ArrayList<String>();
            for (int i = 0; i < proto.getInterfaceCount(); i++) {
                interfaces.add(proto.getInterface(i));
            }
        } else {
            interfaces = Collections.emptyList();
        }
        List<InterfaceGroup> groups;
        if (proto.getGroupCount() > 0) {
            groups = new ArrayList<InterfaceGroup>();
            for (int i = 0; i < proto.getGroupCount(); i++) {
                InterfaceGroupProto group = proto.getGroup(i);
                List<GroupPort> ports = new ArrayList<GroupPort>();
                for (GroupPortProto port : group.getPortList()) {
                    ports.add(new GroupPort(port.getName(), port.getValue()));
                }
                groups.add(new InterfaceGroup(group.getName(), ports));
            }
        } else {
            groups = Collections.emptyList();
        }
        long timestamp = proto.hasTimestamp() ? proto.getTimestamp() : 0;
        return new Routing(defaultInterface, defaultGateway, defaultAddress,
                interfaces, groups, timestamp);
    }

    /**
     * Returns null for null or NONE, which snapshotToProto filters out before calling.
     */
    public static NetworkSnapshotProto.GroupingType groupingTypeToProto(GroupingType object) {
        if (object == null || object == GroupingType.NONE) {
            return null;
        }
        switch (object) {
            case STATE:
                return NetworkSnapshotProto.GroupingType.BGTYPE_STATE;
            case LAST_CHANGE:
                return NetworkSnapshotProto.GroupingType.BGTYPE_LAST_CHANGE;
            case LOCATION:
                return NetworkSnapshotProto.GroupingType.BGTYPE_LOCATION;
            case DEVICE_CATEGORY:
                return NetworkSnapshotProto.GroupingType.BGTYPE_DEVICE_CATEGORY;
            case USER_CATEGORY:
                return NetworkSnapshotProto.GroupingType.BGTYPE_USER_CATEGORY;
            case USER:
                return NetworkSnapshotProto.GroupingType.BGTYPE_USER;
        }
        return NetworkSnapshotProto.GroupingType.BGTYPE_STATE;
    }

    /**
     * The fourth constructor argument is always null here, as nothing in the message maps to it;
     * every other field becomes null when absent.
     */
    public static Location locationFromProto(LocationProto proto) {
        return new Location(
                proto.hasCountryCode() ? proto.getCountryCode() : null,
                proto.hasCountryName() ? proto.getCountryName() : null,
                proto.hasRegionName() ? proto.getRegionName() : null,
                null,
                proto.hasCityName() ? proto.getCityName() : null,
                proto.hasPostalCode() ? proto.getPostalCode() : null,
                proto.hasTimeZone() ? proto.getTimeZone() : null,
                proto.hasContinent() ? proto.getContinent() : null);
    }

    /**
     * A null argument throws at the switch, which is why snapshotToProto checks for null first;
     * unmatched values become I6S_NONE.
     */
    public static NetworkSnapshotProto.Ipv6Support ipv6SupportToProto(Ipv6Support object) {
        switch (object) {
            case NONE:
                return NetworkSnapshotProto.Ipv6Support.I6S_NONE;
            case LOCAL:
                return NetworkSnapshotProto.Ipv6Support.I6S_LOCAL;
            case I6S_INTERNET:
                return NetworkSnapshotProto.Ipv6Support.I6S_INTERNET;
        }
        return NetworkSnapshotProto.Ipv6Support.I6S_NONE;
    }

    /**
     * Returns null when HardwareAddress.fromBytes yields null for the MAC bytes, so event objects
     * built by eventFromProto may hold a null endpoint. Name and type name are read without
     * has-checks, and the fourth argument is always null.
     */
    public static Endpoint endpointFromProto(EndpointProto proto) {
        HardwareAddress macAddress = HardwareAddress.fromBytes(proto.getMacAddress().toByteArray());
        if (macAddress == null) {
            return null;
        }
        return new Endpoint(
                macAddress, proto.getName(), proto.getTypeName(), null);
    }

    /**
     * A null argument throws at the switch; unmatched values become NTYPE_IP.
     */
    public static NetworkSnapshotProto.NetworkType networkTypeToProto(NetworkType object) {
        switch (object) {
            case WIFI:
                return NetworkSnapshotProto.NetworkType.NTYPE_WIFI;
            case ETHERNET:
                return NetworkSnapshotProto.NetworkType.NTYPE_ETHERNET;
            case IP:
                return NetworkSnapshotProto.NetworkType.NTYPE_IP;
            case ETHWIFI:
                return NetworkSnapshotProto.NetworkType.NTYPE_ETHWIFI;
        }
        return NetworkSnapshotProto.NetworkType.NTYPE_IP;
    }

    /**
     * Times missing from the message become -1 and strings null, the enabled flag is true only
     * when present and set, and kind is read directly; these are the sentinels alarmToProto skips
     * on the way out.
     */
    public static Alarm alarmFromProto(AlarmProto proto) {
        return new Alarm(
                proto.hasStartTime() ? proto.getStartTime() : -1,
                proto.hasEndTime() ? proto.getEndTime() : -1,
                proto.hasSnoozeTime() ? proto.getSnoozeTime() : -1,
                proto.hasLastFiredTime() ? proto.getLastFiredTime() : -1,
                proto.hasNextFireTime() ? proto.getNextFireTime() : -1,
                proto.hasEnabled() && proto.getEnabled(),
                proto.hasTitle() ? proto.getTitle() : null,
                proto.hasMessage() ? proto.getMessage() : null,
                proto.hasSound() ? proto.getSound() : null,
                proto.hasCategory() ? proto.getCategory() : null,
                proto.hasIcon() ? proto.getIcon() : null,
                proto.hasColor() ? proto.getColor() : null,
                proto.hasOwner() ? proto.getOwner() : null,
                proto.getKind());
    }

    /**
     * Null maps to NVF_STANDARD instead of throwing, unlike most of the enum converters here.
     */
    public static NetworkSnapshotProto.ViewMode viewToProto(ViewMode object) {
        if (object == null) {
            return NetworkSnapshotProto.ViewMode.NVF_STANDARD;
        }
        switch (object) {
            case STANDARD:
                return NetworkSnapshotProto.ViewMode.NVF_STANDARD;
            case SIMPLIFIED:
                return NetworkSnapshotProto.ViewMode.NVF_SIMPLE;
            case TECHNICAL:
                return NetworkSnapshotProto.ViewMode.NVF_TECHNICAL;
        }
        return NetworkSnapshotProto.ViewMode.NVF_STANDARD;
    }

    /**
     * Reads every field without has-checks, so absent parts become protobuf defaults; an absent
     * address arrives as an empty byte string, which ipFromProto hands to Ip4Address since its
     * length is not 16. DNS servers and bindings are collected into new lists, and bindings whose
     * MAC decodes to null are dropped.
     */
    public static NetworkConfig configFromProto(NetworkConfigProto proto) {
        NetworkConfig.Builder builder = new NetworkConfig.Builder();
        builder.id = proto.getId();
        builder.timestamp = proto.getTimestamp();
        builder.subnet = subnetFromProto(proto.getSubnet());
        builder.gatewayAddress = ipFromProto(proto.getGatewayAddress());
        builder.broadcastAddress = ipFromProto(proto.getBroadcastAddress());
        builder.dnsServers = new ArrayList<IpAddress>();
        for (IpAddressProto nameServerProto : proto.getDnsServerList()) {
            builder.dnsServers.add(ipFromProto(nameServerProto));
        }
        builder.localAddress = ipFromProto(proto.getLocalAddress());
        builder.publicAddress = ipFromProto(proto.getPublicAddress());
        builder.netmask = ipFromProto(proto.getNetmask());
        builder.leaseTime = proto.getLeaseTime();
        builder.bindings = new ArrayList<NetworkConfig.AddressBinding>();
        for (AddressBindingProto binding : proto.getBindingList()) {
            HardwareAddress macAddress = addressFromProto(binding.getMacAddress());
            IpAddress ipAddress = ipFromProto(binding.getIpAddress());
            if (macAddress == null) {
                continue;
            }
            builder.bindings.add(new NetworkConfig.AddressBinding(macAddress, ipAddress));
        }
        return builder.build();
    }

    /**
     * A null argument throws at the switch; unmatched values become SOTYPE_LASTCHANGE, the same
     * default sortOrderFromProto uses.
     */
    public static NetworkSnapshotProto.SortOrder sortOrderToProto(SortOrder object) {
        switch (object) {
            case IPADDRESS:
                return NetworkSnapshotProto.SortOrder.SOTYPE_IPADDRESS;
            case HWADDRESS:
                return NetworkSnapshotProto.SortOrder.SOTYPE_HWADDRESS;
            case NAME:
                return NetworkSnapshotProto.SortOrder.SOTYPE_NAME;
            case STATE:
                return NetworkSnapshotProto.SortOrder.SOTYPE_STATE;
            case VENDOR:
                return NetworkSnapshotProto.SortOrder.SOTYPE_VENDOR;
            case LASTCHANGE:
                return NetworkSnapshotProto.SortOrder.SOTYPE_LASTCHANGE;
            case PRIORITY:
                return NetworkSnapshotProto.SortOrder.SOTYPE_PRIORITY;
        }
        return NetworkSnapshotProto.SortOrder.SOTYPE_LASTCHANGE;
    }

    /**
     * Latitude, longitude and both speeds are boxed, so null marks them absent and differs from 0;
     * internetInfoToProto writes them only when non-null.
     */
    public static InternetInfo internetInfoFromProto(InternetInfoProto proto) {
        InternetInfo.Builder builder = new InternetInfo.Builder();
        builder.address = proto.hasAddress() ? ipFromProto(proto.getAddress()) : null;
        builder.hostName = proto.hasHostName() ? proto.getHostName() : null;
        builder.isp = proto.hasIsp() ? proto.getIsp() : null;
        builder.organization = proto.hasOrganization() ? proto.getOrganization() : null;
        builder.asn = proto.hasAsn() ? proto.getAsn() : null;
        builder.country = proto.hasCountry() ? proto.getCountry() : null;
        builder.countryCode = proto.hasCountryCode() ? proto.getCountryCode() : null;
        builder.region = proto.hasRegion() ? proto.getRegion() : null;
        builder.city = proto.hasCity() ? proto.getCity() : null;
        builder.latitude = proto.hasLatitude() ? Double.valueOf(proto.getLatitude()) : null;
        builder.longitude = proto.hasLongitude() ? Double.valueOf(proto.getLongitude()) : null;
        builder.uploadSpeed = proto.hasUploadSpeed() ? Integer.valueOf(proto.getUploadSpeed()) : null;
        builder.downloadSpeed = proto.hasDownloadSpeed() ? Integer.valueOf(proto.getDownloadSpeed()) : null;
        builder.ispName = proto.hasIspName() ? proto.getIspName() : null;
        builder.timeZone = proto.hasTimeZone() ? proto.getTimeZone() : null;
        builder.postalCode = proto.hasPostalCode() ? proto.getPostalCode() : null;
        builder.continent = proto.hasContinent() ? proto.getContinent() : null;
        return builder.build();
    }

    /**
     * Writes the always-present scalars first, then each optional part only when it is non-null or
     * differs from the default that snapshotFromProto restores. nodeKey, sortOrder, networkType
     * and origin are used without null checks and must be set.
     */
    public static NetworkSnapshotProto snapshotToProto(NetworkSnapshot object) {
        NetworkSnapshotProto.Builder proto = NetworkSnapshotProto.newBuilder();
        proto.setNetworkId(object.networkId);
        proto.setOwnerId(object.ownerId);
        proto.setTimestamp(object.timestamp);
        // members must be non-null here. Its size is written, but snapshotFromProto does not read
        // the member count back.
        proto.setMemberCount(object.members.size());
        proto.setNodeCount(object.nodeCount);
        proto.setInventoryTime(object.inventoryTime);
        proto.setInventoryCount(object.inventoryCount);
        // Any key other than IPADDRESS is written as NKEY_HWADDRESS, matching how
        // snapshotFromProto and nodeKeyOf read it.
        proto.setNodeKey(object.nodeKey.equals(NodeKey.IPADDRESS) ? NetworkSnapshotProto.NodeKey.NKEY_IPADDRESS : NetworkSnapshotProto.NodeKey.NKEY_HWADDRESS);
        proto.setSortOrder(sortOrderToProto(object.sortOrder));
        proto.setAutoDiscovery(object.autoDiscovery);
        proto.setNetworkType(networkTypeToProto(object.networkType));
        // groupingTypeToProto returns null for NONE, and a protobuf setter would reject null, so NONE
        // must be filtered out here.
        if (object.groupingType != null && object.groupingType != GroupingType.NONE) {
            proto.setGroupingType(groupingTypeToProto(object.groupingType));
        }
        if (object.nodeFilter != null && object.nodeFilter != NodeFilter.ALL) {
            proto.setNodeFilter(filterToProto(object.nodeFilter));
        }
        if (object.viewMode != null && object.viewMode != ViewMode.STANDARD) {
            proto.setViewMode(viewToProto(object.viewMode));
        }
        // ipv6SupportToProto would throw at its switch on null, hence the check.
        if (object.ipv6Support != null) {
            proto.setIpv6Support(ipv6SupportToProto(object.ipv6Support));
        }
        if (object.networkInterface != null) {
            proto.setNetworkInterface(interfaceToProto(object.networkInterface));
        }
        if (object.networkConfig != null) {
            proto.setNetworkConfig(configToProto(object.networkConfig));
        }
        if (object.hops != null && !object.hops.isEmpty()) {
            for (Hop hop : object.hops) {
                proto.addHop(hopToProto(hop));
            }
        }
        if (object.name != null) {
            proto.setName(object.name);
        }
        if (object.description != null) {
            proto.setDescription(object.description);
        }
        if (object.location != null) {
            proto.setLocation(object.location);
        }
        if (object.comment != null) {
            proto.setComment(object.comment);
        }
        // The first address becomes the primary and the rest become extras, mirroring
        // snapshotFromProto, which reads extras only when a primary is present. Addresses that
        // addressToProto cannot encode are skipped.
        if (object.macAddresses != null && object.macAddresses.size() > 0) {
            HardwareAddressProto addressProto = addressToProto(object.macAddresses.get(0));
            if (addressProto != null) {
                proto.setMacAddress(addressProto);
            }
            for (int i = 1; i < object.macAddresses.size(); i++) {
                HardwareAddressProto extraAddress = addressToProto(object.macAddresses.get(i));
                if (extraAddress != null) {
                    proto.addExtraMacAddress(extraAddress);
                }
            }
        }
        if (object.oldMacAddresses != null && object.oldMacAddresses.size() > 0) {
            for (int i = 0; i < object.oldMacAddresses.size(); i++) {
                HardwareAddressProto addressProto = addressToProto(object.oldMacAddresses.get(i));
                if (addressProto != null) {
                    proto.addOldMacAddress(addressProto);
                }
            }
        }
        if (object.subnet != null) {
            proto.setSubnet(subnetToProto(object.subnet));
        }
        if (object.publicAddress != null) {
            proto.setPublicAddress(ipToProto(object.publicAddress));
        }
        if (object.gatewayMacAddress != null) {
            proto.setGatewayMacAddress(addressToProto(object.gatewayMacAddress));
        }
        if (object.gatewayAddress != null) {
            proto.setGatewayAddress(ipToProto(object.gatewayAddress));
        }
        if (object.routerMacAddress != null) {
            proto.setRouterMacAddress(addressToProto(object.routerMacAddress));
        }
        if (object.routerAddress != null) {
            proto.setRouterAddress(ipToProto(object.routerAddress));
        }
        // readOnly and the other scalars written without conditions always read back as present in
        // snapshotFromProto.
        proto.setReadOnly(object.readOnly);
        if (object.domains != null && object.domains.size() > 0) {
            for (String name : object.domains) {
                proto.addDomain(name);
            }
        }
        if (object.internetInfo != null) {
            proto.setInternetInfo(internetInfoToProto(object.internetInfo));
        }
        if (object.hostInfo != null) {
            proto.setHostInfo(hostInfoToProto(object.hostInfo));
        }
        if (object.host != null) {
            proto.setHost(hostToProto(object.host));
        }
        if (object.hostDetails != null) {
            // Passing false leaves neighbors and related hosts out of the snapshot's host details.
            proto.setHostDetails(detailsToProto(object.hostDetails, false));
        }
        if (object.summary != null) {
            // A summary that throws while being converted is left out, and the rest of the
            // snapshot is still written.
            try {
                proto.setSummary(summaryToProto(object.summary));
            } catch (NullPointerException npe) {
                // Nothing to do
            }
        }
        // Attributes are written only for IP networks, matching the check snapshotFromProto
        // applies on read.
        if (object.networkType.equals(NetworkType.IP) && object.attributes != null) {
            AttributeListProto.Builder attributes = AttributeListProto.newBuilder();
            for (int i = 0; i < object.attributes.size(); i++) {
                attributes.addValue(object.attributes.get(i));
            }
            proto.setAttributes(attributes);
        }
        proto.setRefreshCount(object.refreshCount);
        proto.setRefreshTime(object.refreshTime);
        proto.setOrigin(object.origin);
        proto.setChangeTime(object.changeTime);
        proto.setDiscoveryRound(object.discoveryRound);
        if (object.countryCode != null) {
            proto.setCountryCode(object.countryCode);
        }
        if (object.city != null) {
            proto.setCity(object.city);
        }
        // Latitude and longitude are compared with null, so they are reference types where null
        // means not known.
        if (object.latitude != null) {
            proto.setLatitude(object.latitude);
        }
        if (object.longitude != null) {
            proto.setLongitude(object.longitude);
        }
        if (object.previousInternetInfo != null) {
            proto.setPreviousInternetInfo(internetInfoToProto(object.previousInternetInfo));
        }
        if (object.agentName != null) {
            proto.setAgentName(object.agentName);
        }
        proto.setMonitoring(object.monitoring);
        proto.setAlerting(object.alerting);
        proto.setSyncVersion(object.syncVersion);
        // snapshotFromProto casts the stored scale back to float on read.
        proto.setScale(object.scale);
        proto.setLayout(object.layout);
        // Discovery mode is always written, so a snapshot read from this output has slowDiscovery
        // set explicitly either way.
        proto.setDiscoveryMode((object.slowDiscovery ? NetworkSnapshotProto.DiscoveryMode.FDM_SLOWER : NetworkSnapshotProto.DiscoveryMode.FDM_NORMAL));
        if (object.bounds != null) {
            BoundsProto.Builder bounds = BoundsProto.newBuilder();
            bounds.setMinLatitude(object.bounds.getMinLatitude());
            bounds.setMaxLatitude(object.bounds.getMaxLatitude());
            bounds.setMinLongitude(object.bounds.getMinLongitude());
            bounds.setMaxLongitude(object.bounds.getMaxLongitude());
            proto.setBounds(bounds);
        }
        // Zero times are omitted, and snapshotFromProto leaves each such field at its initial
        // value when absent.
        if (object.syncTime != 0) {
            proto.setSyncTime(object.syncTime);
        }
        if (object.alertTime != 0) {
            proto.setAlertTime(object.alertTime);
        }
        if (object.updateTime != 0) {
            proto.setUpdateTime(object.updateTime);
        }
        if (object.resetTime != 0) {
            proto.setResetTime(object.resetTime);
        }
        if (object.agentVersion != null) {
            proto.setAgentVersion(object.agentVersion);
        }
        // maxNodes is written only when positive.
        if (object.maxNodes > 0) {
            proto.setMaxNodes(object.maxNodes);
        }
        // policyToProto, routesToProto and tokenToProto return null only for null input, which
        // these checks rule out, so each setter receives a message.
        if (object.policy != null) {
            proto.setPolicy(policyToProto(object.policy));
        }
        if (object.routes != null) {
            proto.setRoutes(routesToProto(object.routes));
        }
        if (object.token != null) {
            proto.setToken(tokenToProto(object.token));
        }
        // These flags are always written, so after a round trip each matching has* check in
        // snapshotFromProto succeeds.
        proto.setPaused(object.paused);
        proto.setShared(object.shared);
        proto.setArchived(object.archived);
        proto.setNotificationsEnabled(object.notificationsEnabled);
        proto.setTrackingEnabled(object.trackingEnabled);
        proto.setSecurityEnabled(object.securityEnabled);
        proto.setRemoteEnabled(object.remoteEnabled);
        return proto.build();
    }

    /**
     * A zero-length byte string returns null before decoding; otherwise the bytes are copied out
     * and passed to HardwareAddress.fromBytes, whose result is returned as is.
     */
    public static HardwareAddress addressFromProto(HardwareAddressProto proto) {
        if (proto.getAddress().size() == 0) {
            return null;
        }
        return HardwareAddress.fromBytes(proto.getAddress().toByteArray());
    }

    /**
     * Returns null for null input, which detailsToProto skips. Host name, reverse name, address
     * and country are null-checked; the remaining fields are set directly, so any of them that is
     * an object must be non-null.
     */
    public static RelatedHostProto hostRecordToProto(RelatedHost object) {
        if (object == null) {
            return null;
        }
        RelatedHostProto.Builder proto = RelatedHostProto.newBuilder();
        if (object.getHostName() != null) {
            proto.setHostName(object.getHostName());
        }
        if (object.getReverseName() != null) {
            proto.setReverseName(object.getReverseName());
        }
        if (object.getAddress() != null) {
            proto.setAddress(object.getAddress());
        }
        if (object.getCountry() != null) {
            proto.setCountry(object.getCountry());
        }
        proto.setRegion(object.getRegion());
        proto.setCity(object.getCity());
        proto.setProvider(object.getProvider());
        proto.setAsn(object.getAsn());
        proto.setOrganization(object.getOrganization());
        proto.setNetwork(object.getNetwork());
        proto.setType(object.getType());
        proto.setFirstHop(object.getFirstHop());
        proto.setLastHop(object.getLastHop());
        proto.setHopCount(object.getHopCount());
        proto.setTtl(object.getTtl());
        proto.setMinRtt(object.getMinRtt());
        proto.setMaxRtt(object.getMaxRtt());
        proto.setAvgRtt(object.getAvgRtt());
        proto.setStdDevRtt(object.getStdDevRtt());
        proto.setLatitude(object.getLatitude());
        proto.setLongitude(object.getLongitude());
        proto.setDistance(object.getDistance());
        proto.setPort(object.getPort());
        return proto.build();
    }

    /**
     * Any length other than 16, including 4 and an empty array, builds an Ip4Address; the family
     * field that ipToProto writes is not consulted.
     */
    public static IpAddress ipFromProto(IpAddressProto proto) {
        byte[] bytes = proto.getAddress().toByteArray();
        // 16 bytes means an IPv6 address
        if (bytes.length == 16) {
            return new Ip6Address(bytes);
        } else {
            return new Ip4Address(bytes);
        }
    }

    /**
     * Host name and address are always written, mobile, proxy and hosting even when false, and the
     * timestamp only when above 0.
     */
    public static HostInfoProto hostInfoToProto(HostInfo object) {
        HostInfoProto.Builder proto = HostInfoProto.newBuilder();
        proto.setHostName(object.getHostName());
        proto.setAddress(object.getAddress());
        if (object.getCountry() != null) {
            proto.setCountry(object.getCountry());
        }
        if (object.getCountryCode() != null) {
            proto.setCountryCode(object.getCountryCode());
        }
        if (object.getRegion() != null) {
            proto.setRegion(object.getRegion());
        }
        if (object.getRegionCode() != null) {
            proto.setRegionCode(object.getRegionCode());
        }
        if (object.getCity() != null) {
            proto.setCity(object.getCity());
        }
        if (object.getPostalCode() != null) {
            proto.setPostalCode(object.getPostalCode());
        }
        if (object.getIsp() != null) {
            proto.setIsp(object.getIsp());
        }
        if (object.getOrganization() != null) {
            proto.setOrganization(object.getOrganization());
        }
        if (object.getAsn() != null) {
            proto.setAsn(object.getAsn());
        }
        if (object.getTimeZone() != null) {
            proto.setTimeZone(object.getTimeZone());
        }
        proto.setMobile(object.isMobile());
        proto.setProxy(object.isProxy());
        proto.setHosting(object.isHosting());
        if (object.getTimestamp() > 0) {
            proto.setTimestamp(object.getTimestamp());
        }
        return proto.build();
    }

    /**
     * Returns the routed status's public address when present, otherwise the bridged status's,
     * otherwise null, in the same order addressScope uses.
     */
    public static IpAddress addressOf(DeviceRecordProto record) {
        if (record.hasStatusResponse()) {
            DeviceStatusProto status = record.getStatusResponse().getStatus();
            if (status.hasRoutedStatus()) {
                RoutedStatusProto routedStatus = status.getRoutedStatus();
                if (routedStatus.hasPublicAddress()) {
                    return ipFromProto(routedStatus.getPublicAddress());
                }
            }
            if (status.hasBridgedStatus()) {
                BridgedStatusProto bridgedStatus = status.getBridgedStatus();
                if (bridgedStatus.hasPublicAddress()) {
                    return ipFromProto(bridgedStatus.getPublicAddress());
                }
            }
        }
        return null;
    }

    /**
     * Every field is optional and written only when non-null, including the version.
     */
    public static InternetInfoProto internetInfoToProto(InternetInfo object) {
        InternetInfoProto.Builder proto = InternetInfoProto.newBuilder();
        if (object.getAddress() != null) {
            proto.setAddress(ipToProto(object.getAddress()));
        }
        if (object.getHostName() != null) {
            proto.setHostName(object.getHostName());
        }
        if (object.getIsp() != null) {
            proto.setIsp(object.getIsp());
        }
        if (object.getOrganization() != null) {
            proto.setOrganization(object.getOrganization());
        }
        if (object.getAsn() != null) {
            proto.setAsn(object.getAsn());
        }
        if (object.getCountry() != null) {
            proto.setCountry(object.getCountry());
        }
        if (object.getCountryCode() != null) {
            proto.setCountryCode(object.getCountryCode());
        }
        if (object.getRegion() != null) {
            proto.setRegion(object.getRegion());
        }
        if (object.getCity() != null) {
            proto.setCity(object.getCity());
        }
        if (object.getLatitude() != null) {
            proto.setLatitude(object.getLatitude());
        }
        if (object.getLongitude() != null) {
            proto.setLongitude(object.getLongitude());
        }
        if (object.getUploadSpeed() != null) {
            proto.setUploadSpeed(object.getUploadSpeed());
        }
        if (object.getDownloadSpeed() != null) {
            proto.setDownloadSpeed(object.getDownloadSpeed());
        }
        if (object.getIspName() != null) {
            proto.setIspName(object.getIspName());
        }
        if (object.getTimeZone() != null) {
            proto.setTimeZone(object.getTimeZone());
        }
        if (object.getPostalCode() != null) {
            proto.setPostalCode(object.getPostalCode());
        }
        if (object.getContinent() != null) {
            proto.setContinent(object.getContinent());
        }
        if (object.getVersion() != null) {
            proto.setVersion(object.getVersion());
        }
        return proto.build();
    }

    /**
     * Address and prefix length are read without has-checks.
     */
    public static IpSubnet subnetFromProto(IpSubnetProto proto) {
        return new IpSubnet(ipFromProto(proto.getAddress()), proto.getPrefixLength());
    }

    /**
     * Parameters keep their list order, and the name is set directly so it must be non-null.
     */
    public static ParameterGroupProto groupToProto(ParameterGroup object) {
        ParameterGroupProto.Builder builder = ParameterGroupProto.newBuilder();
        builder.setName(object.getName());
        for (Parameter param : object.getParameters()) {
            builder.addParameter(entryToProto(param));
        }
        return builder.build();
    }

    /**
     * Id, ipv6 and roaming are read without has-checks; SSID, BSSID and gateway MAC become null
     * when absent, and the gateway MAC is also null when it decodes to null.
     */
    public static NetworkInfo networkFromProto(NetworkInfoProto proto) {
        String id = proto.getId();
        String ssid = proto.hasSsid() ? proto.getSsid() : null;
        String bssid = proto.hasBssid() ? proto.getBssid() : null;
        boolean ipv6 = proto.getIpv6();
        boolean roaming = proto.getRoaming();
        HardwareAddress gatewayMac = proto.hasGatewayMac() ? addressFromProto(proto.getGatewayMac()) : null;
        return new NetworkInfo(
                id, ssid, bssid, gatewayMac, ipv6, roaming);
    }

    /**
     * Service name and id are always written while the other service fields are optional; vendor
     * name and website are set without checks and so must be non-null.
     */
    public static InfoExtrasProto extrasToProto(InfoExtras object) {
        InfoExtrasProto.Builder builder = InfoExtrasProto.newBuilder();
        ServiceInfo service = object.getService();
        if (service != null) {
            ServiceInfoProto.Builder bService = ServiceInfoProto.newBuilder();
            bService.setName(service.getName());
            bService.setId(service.getId());
            if (service.getUrl() != null) {
                bService.setUrl(service.getUrl());
            }
            if (service.getDescription() != null) {
                bService.setDescription(service.getDescription());
            }
            if (service.getIcon() != null) {
                bService.setIcon(service.getIcon());
            }
            builder.setService(bService);
        }
        VendorInfo vendor = object.getVendor();
        if (vendor != null) {
            VendorInfoProto.Builder bVendor = VendorInfoProto.newBuilder();
            bVendor.setName(vendor.getName());
            bVendor.setWebsite(vendor.getWebsite());
            builder.setVendor(bVendor);
        }
        return builder.build();
    }

    /**
     * A null argument throws at the switch; any unmatched mode becomes DHCP, as in
     * addressModeToProto.
     */
    public static NetworkInterface.AddressMode addressModeFromProto(NetworkInterfaceProto.AddressMode object) {
        switch (object) {
            case ADDRMODE_STATIC:
                return NetworkInterface.AddressMode.ADDRMODE_STATIC;
            case ADDRMODE_DHCP:
                return NetworkInterface.AddressMode.ADDRMODE_DHCP;
        }
        return NetworkInterface.AddressMode.ADDRMODE_DHCP;
    }

    /**
     * Writes the same three fields that entryFromProto reads.
     */
    public static ParameterProto entryToProto(Parameter object) {
        ParameterProto.Builder builder = ParameterProto.newBuilder();
        builder.setKey(object.getKey());
        builder.setType(object.getType());
        builder.setValue(object.getValue());
        return builder.build();
    }

    /**
     * A null argument throws at the switch; unmatched states become STATE_UNKNOWN.
     */
    public static NetworkInterface.State interfaceStateFromProto(NetworkInterfaceProto.State object) {
        switch (object) {
            case STATE_UNKNOWN:
                return NetworkInterface.State.STATE_UNKNOWN;
            case STATE_ACTIVE:
                return NetworkInterface.State.STATE_ACTIVE;
            case STATE_INACTIVE:
                return NetworkInterface.State.STATE_INACTIVE;
        }
        return NetworkInterface.State.STATE_UNKNOWN;
    }

    public static NetworkInterfaceProto.AddressMode addressModeToProto(NetworkInterface.AddressMode object) {
        switch (object) {
            case ADDRMODE_STATIC:
                return NetworkInterfaceProto.AddressMode.ADDRMODE_STATIC;
            case ADDRMODE_DHCP:
                return NetworkInterfaceProto.AddressMode.ADDRMODE_DHCP;
        }
        return NetworkInterfaceProto.AddressMode.ADDRMODE_DHCP;
    }

    public static NetworkInterface.Type interfaceTypeFromProto(NetworkInterfaceProto.Type object) {
        switch (object) {
            case TYPE_UNKNOWN:
                return NetworkInterface.Type.TYPE_UNKNOWN;
            case TYPE_ETHERNET:
                return NetworkInterface.Type.TYPE_ETHERNET;
            case TYPE_WIFI:
                return NetworkInterface.Type.TYPE_WIFI;
            case TYPE_USB_ETHERNET:
                return NetworkInterface.Type.TYPE_USB_ETHERNET;
            case TYPE_BLUETOOTH_PAN:
                return NetworkInterface.Type.TYPE_BLUETOOTH_PAN;
            case TYPE_IP_OVER_THUNDERBOLT:
                return NetworkInterface.Type.TYPE_IP_OVER_THUNDERBOLT;
            case TYPE_IP_OVER_FIREWIRE:
                return NetworkInterface.Type.TYPE_IP_OVER_FIREWIRE;
            case TYPE_PACKET_CAPTURE:
                return NetworkInterface.Type.TYPE_PACKET_CAPTURE;
            case TYPE_CELLULAR:
                return NetworkInterface.Type.TYPE_CELLULAR;
        }
        return NetworkInterface.Type.TYPE_UNKNOWN;
    }

    public static NetworkInterfaceProto.State interfaceStateToProto(NetworkInterface.State object) {
        switch (object) {
            case STATE_UNKNOWN:
                return NetworkInterfaceProto.State.STATE_UNKNOWN;
            case STATE_ACTIVE:
                return NetworkInterfaceProto.State.STATE_ACTIVE;
            case STATE_INACTIVE:
                return NetworkInterfaceProto.State.STATE_INACTIVE;
        }
        return NetworkInterfaceProto.State.STATE_UNKNOWN;
    }

    /**
     * Missing rates, byte counts and channel become -1, and missing signal strength becomes
     * Integer.MIN_VALUE, which interfaceToProto skips. Address mode, gateway MAC and SSID keep the
     * builder's defaults when absent.
     */
    public static NetworkInterface interfaceFromProto(NetworkInterfaceProto proto) {
        // addressFromProto can leave the MAC null, which interfaceToProto later replaces with
        // HardwareAddress.DEFAULT_INTERFACE. Type and state are read without has-checks, so absent
        // ones arrive as the enum defaults and pass through the converters.
        NetworkInterface.Builder builder = new NetworkInterface.Builder();
        builder.macAddress = addressFromProto(proto.getMacAddress());
        builder.type = interfaceTypeFromProto(proto.getType());
        builder.state = interfaceStateFromProto(proto.getState());
        builder.txRate = proto.hasTxRate() ? proto.getTxRate() : -1;
        builder.rxRate = proto.hasRxRate() ? proto.getRxRate() : -1;
        builder.txBytes = proto.hasTxBytes() ? proto.getTxBytes() : -1;
        builder.rxBytes = proto.hasRxBytes() ? proto.getRxBytes() : -1;
        builder.signalStrength = proto.hasSignalStrength() ? proto.getSignalStrength() : Integer.MIN_VALUE;
        builder.channel = proto.hasChannel() ? proto.getChannel() : -1;
        builder.location = proto.hasLocation() ? locationFromProto(proto.getLocation()) : null;
        if (proto.hasAddressMode()) {
            builder.addressMode = addressModeFromProto(proto.getAddressMode());
        }
        if (proto.hasGatewayMacAddress()) {
            builder.gatewayMacAddress = addressFromProto(proto.getGatewayMacAddress());
        }
        if (proto.hasSsid()) {
            builder.ssid = proto.getSsid();
        }
        return builder.build();
    }

    /**
     * A null argument throws at the switch; unmatched types become TYPE_UNKNOWN.
     */
    public static NetworkInterfaceProto.Type interfaceTypeToProto(NetworkInterface.Type object) {
        switch (object) {
            case TYPE_UNKNOWN:
                return NetworkInterfaceProto.Type.TYPE_UNKNOWN;
            case TYPE_ETHERNET:
                return NetworkInterfaceProto.Type.TYPE_ETHERNET;
            case TYPE_WIFI:
                return NetworkInterfaceProto.Type.TYPE_WIFI;
            case TYPE_USB_ETHERNET:
                return NetworkInterfaceProto.Type.TYPE_USB_ETHERNET;
            case TYPE_BLUETOOTH_PAN:
                return NetworkInterfaceProto.Type.TYPE_BLUETOOTH_PAN;
            case TYPE_IP_OVER_THUNDERBOLT:
                return NetworkInterfaceProto.Type.TYPE_IP_OVER_THUNDERBOLT;
            case TYPE_IP_OVER_FIREWIRE:
                return NetworkInterfaceProto.Type.TYPE_IP_OVER_FIREWIRE;
            case TYPE_PACKET_CAPTURE:
                return NetworkInterfaceProto.Type.TYPE_PACKET_CAPTURE;
            case TYPE_CELLULAR:
                return NetworkInterfaceProto.Type.TYPE_CELLULAR;
        }
        return NetworkInterfaceProto.Type.TYPE_UNKNOWN;
    }

    /**
     * A null argument throws at the switch; unmatched states become UNKNOWN, mirroring
     * linkStateToProto.
     */
    public static Node.LinkState linkStateFromProto(NodeProto.LinkState object) {
        switch (object) {
            case SS_UP:
                return Node.LinkState.UP;
            case SS_DOWN:
                return Node.LinkState.DOWN;
            case SS_UNKNOWN:
                return Node.LinkState.UNKNOWN;
        }
        return Node.LinkState.UNKNOWN;
    }

    /**
     * A MAC that addressToProto cannot encode is replaced with HardwareAddress.DEFAULT_INTERFACE,
     * so the message always carries one. Rates, byte counts and channel are tested with >= 0, so 0
     * is written while the -1 sentinel is skipped; signal strength is skipped only at
     * Integer.MIN_VALUE. Type and state must be non-null for their switches.
     */
    public static NetworkInterfaceProto interfaceToProto(NetworkInterface object) {
        NetworkInterfaceProto.Builder builder = NetworkInterfaceProto.newBuilder();
        HardwareAddressProto macAddress = addressToProto(object.getMacAddress());
        builder.setMacAddress(macAddress == null ? addressToProto(HardwareAddress.DEFAULT_INTERFACE) : macAddress);
        builder.setType(interfaceTypeToProto(object.getType()));
        builder.setState(interfaceStateToProto(object.getState()));
        if (object.getAddressMode() != null) {
            builder.setAddressMode(addressModeToProto(object.getAddressMode()));
        }
        if (object.getTxRate() >= 0) {
            builder.setTxRate(object.getTxRate());
        }
        if (object.getRxRate() >= 0) {
            builder.setRxRate(object.getRxRate());
        }
        if (object.getTxBytes() >= 0) {
            builder.setTxBytes(object.getTxBytes());
        }
        if (object.getRxBytes() >= 0) {
            builder.setRxBytes(object.getRxBytes());
        }
        if (object.getGatewayMacAddress() != null) {
            builder.setGatewayMacAddress(addressToProto(object.getGatewayMacAddress()));
        }
        if (object.getSsid() != null) {
            builder.setSsid(object.getSsid());
        }
        if (object.getSignalStrength() != Integer.MIN_VALUE) {
            builder.setSignalStrength(object.getSignalStrength());
        }
        if (object.getChannel() >= 0) {
            builder.setChannel(object.getChannel());
        }
        if (object.getLocation() != null) {
            builder.setLocation(locationToProto(object.getLocation()));
        }
        return builder.build();
    }

}
