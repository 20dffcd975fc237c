/*
 * Tests ProtoMapper's static conversions for nodes, timeline events, network snapshots, user
 * settings, subscriptions and the generated FeedItem message. Each round trip serialises to bytes
 * and parses them back, so the wire encoding is exercised and not only the builders. After the
 * proto comparison each test checks a few model fields, chiefly values the mapper fills in or
 * converts, such as defaults, bitmasks, enums and dates. Event kinds and subscriptions that only
 * come from the server are built directly as messages and mapped one way.
 */
package api.client;

import static api.client.ProtoMapper.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.renledex.android.fing.engine.model.event.*;
import com.renledex.android.fing.engine.model.host.*;
import com.renledex.android.fing.engine.model.info.*;
import com.renledex.android.fing.engine.model.net.*;

import com.google.protobuf.ByteString;

import org.junit.Test;

// Each family goes model -> message -> bytes -> message -> model; writing the model out again must give the
// same message, so every value written came back.
public class ProtoMapperTest {
    static final HardwareAddress MAC = HardwareAddress.parse("00:11:22:33:44:55");
    static final Ip4Address IP = new Ip4Address(0x1401A8C0);
    /**
     * One Location field is null, so the node round trip also needs an absent field to stay absent
     * in the re-encoded message.
     */
    static final Location LOC = new Location("IT", "Italy", "Lazio", null, "Rome", "00100", "Europe/Rome", "EU");

    @Test
    public void node() throws Exception {
        Node node = new Node(MAC, IP);
        // A second address, IPv6, is added after the IPv4 one, and its order is checked on the way
        // back.
        node.addIpAddress(new Ip6Address(new byte[16]));
        node.setBestHostName("My NAS");
        node.setHostName("nas");
        node.setState(Node.State.INRANGE);
        node.setCategory(NodeCategory.parse("NAS"));
        node.setLocation(LOC);
        node.setNetwork(new NetworkInfo("n1", "Home", "aa:bb", MAC, true, false));
        node.setIdentity(new Identity("high", "0.9", null, "Rome", 3));
        node.setAliases(asList("nas.local"));
        node.setOpenPorts(new OpenPorts(7, asList(22L, 445L)));
        // The -1 values and nulls must map to unset fields, or the re-encoded message would differ
        // from the first.
        node.setAlarm(new Alarm(1, -1, -1, -1, 2, true, "t", null, null, null, null, null, "me", "k"));
        node.setFeeds(asList(new Feed("f", "a", null, "l", null, null, null, "it", asList(new FeedAttribute("k", "v")), 0.5)));
        node.setTags(asList(new Tag("room", "office")));
        node.setTimeWindow(new TimeWindow(10, 20, true));
        NodeProto proto = nodeToProto(node);
        Node back = nodeFromProto(NodeProto.parseFrom(proto.toByteArray()));
        // Equal messages show that everything written survived the trip, including lists such as
        // aliases, feeds and tags.
        assertEquals(proto, nodeToProto(back));
        assertEquals("My NAS", back.getBestHostName());
        assertEquals(asList(IP, new Ip6Address(new byte[16])), back.getIpAddresses());
        assertEquals(NodeCategory.parse("NAS"), back.getCategory());
        // The list keeps its order, so index 1 is 445. The cast unboxes the Long so
        // assertEquals(long, long) is chosen.
        assertEquals(445L, (long) back.getOpenPorts().getPorts().get(1));
    }

    @Test
    public void nodeEvents() throws Exception {
        Node node = new Node(MAC, IP);
        // Two event subclasses in one list. The casts below would throw ClassCastException if
        // either came back as another kind or in another order.
        node.setEvents(asList(new NodeStateEvent(5, Node.State.DOWN, 4), new NodeLinkEvent(6, Node.LinkState.UP, 30)));
        Node back = nodeFromProto(NodeProto.parseFrom(nodeToProto(node).toByteArray()));
        NodeStateEvent state = (NodeStateEvent) back.getEvents().get(0);
        NodeLinkEvent link = (NodeLinkEvent) back.getEvents().get(1);
        // Trace: timestamp 5, state DOWN, last change 4 — the same three values given to
        // NodeStateEvent.
        assertEquals(asList(5L, Node.State.DOWN, 4L), asList(state.getTimestamp(), state.getState(), state.getLastChangeTime()));
        assertEquals(asList(6L, Node.LinkState.UP, 30L), asList(link.getTimestamp(), link.getState(), link.getValue()));
        // the timeline's other kinds only come from the server
        EndpointProto endpoint = EndpointProto.newBuilder().setMacAddress(ByteString.copyFrom(MAC.toBytes())).setName("tv").build();
        NodeChangeEvent change = (NodeChangeEvent) eventFromProto(EventProto.parseFrom(EventProto.newBuilder().setTimestamp(8)
                .setNodeChangeEvent(NodeChangeEventProto.newBuilder().setType(NodeChangeEventProto.Type.NDCE_NEW).setEndpoint(endpoint))
                .build().toByteArray()));
        // The single proto timestamp 8 becomes both the timestamp and the event time, NDCE_NEW
        // becomes NEW, and the event comes back flagged as an alert.
        assertEquals(asList(8L, 8L, NodeChangeEvent.Type.NEW, true, MAC, "tv"), asList(change.getTimestamp(), change.getEventTime(),
                change.getType(), change.isAlert(), change.getEndpoint().getMacAddress(), change.getEndpoint().getName()));
        // a device record whose addresses are IPv6
        byte[] v6 = new byte[16];
        // 0xfe is 254, beyond byte's range of -128 to 127, so the cast is required.
        v6[0] = (byte) 0xfe;
        v6[15] = 1;
        IpAddressProto address = ipToProto(new Ip6Address(v6));
        // The same IPv6 message is used as the device address and the routed public address. With
        // a routed status present, the record's scope comes out PUBLIC.
        DeviceRecordEvent record = (DeviceRecordEvent) eventFromProto(EventProto.newBuilder().setTimestamp(9)
                .setDeviceRecordEvent(DeviceRecordEventProto.newBuilder().setRecord(DeviceRecordProto.newBuilder()
                        .setDevice(DeviceProto.newBuilder().setIpAddress(address).setName("cam"))
                        .setStatusResponse(DeviceStatusResponseProto.newBuilder().setStatus(DeviceStatusProto.newBuilder()
                                .setRoutedStatus(RoutedStatusProto.newBuilder().setPublicAddress(address))))))
                .build());
        assertEquals(asList(new Ip6Address(v6), new Ip6Address(v6), "cam", AddressScope.PUBLIC),
                asList(record.getIpAddress(), record.getPublicAddress(), record.getName(), record.getScope()));
    }

    @Test
    public void snapshot() throws Exception {
        NetworkSnapshot s = new NetworkSnapshot();
        s.networkId = "net";
        s.ownerId = "me";
        s.origin = "agent";
        s.layout = "grid";
        s.name = "Home";
        s.networkType = NetworkType.IP;
        s.attributes = asList(1, 2);
        // The special DEFAULT_INTERFACE address must round-trip alongside an ordinary one.
        s.macAddresses = asList(MAC, HardwareAddress.DEFAULT_INTERFACE);
        s.subnet = new IpSubnet(IP, 24);
        s.latitude = 41.9;
        s.domains = asList("lan");
        NetworkInterface.Builder nif = new NetworkInterface.Builder();
        nif.macAddress = MAC;
        nif.type = NetworkInterface.Type.TYPE_WIFI;
        nif.ssid = "Home";
        s.networkInterface = nif.build();
        NetworkConfig.Builder config = new NetworkConfig.Builder();
        config.id = "c";
        config.subnet = s.subnet;
        // Chained assignment gives all five address fields the same IP.
        config.gatewayAddress = config.broadcastAddress = config.localAddress = config.publicAddress = config.netmask = IP;
        config.dnsServers.add(IP);
        config.bindings.add(new NetworkConfig.AddressBinding(MAC, IP));
        s.networkConfig = config.build();
        Hop.Builder hop = new Hop.Builder();
        hop.ipAddress = IP;
        hop.macAddress = MAC;
        hop.latency = 12;
        s.hops = asList(hop.build());
        InternetInfo.Builder internet = new InternetInfo.Builder();
        internet.isp = "Acme";
        internet.ispName = "Acme Telecom";
        internet.uploadSpeed = 20;
        s.internetInfo = internet.build();
        s.hostInfo = new HostInfo();
        s.hostInfo.setHostName("h");
        s.hostInfo.setAddress("1.2.3.4");
        s.host = new Host("h", "a", "p", 3, new Geolocation("IT", "Lazio", "Rome", 5), null, 6, null);
        RelatedHost related = RelatedHost.newBuilder().setHostName("r").setRegion("x").setCity("y").setProvider("p").setAsn("1")
                .setOrganization("o").setNetwork("n").setType("t").setMinRtt(1).build();
        s.hostDetails = new HostDetails();
        s.hostDetails.setHost(related);
        s.hostDetails.setRelated(asList(related));
        InfoExtras extras = new InfoExtras();
        extras.setService(new ServiceInfo("svc", "id"));
        s.summary = Summary.newBuilder().setId("i").setName("n").setExtras(extras).build();
        // The policy type is left null, and the proto comparison still has to match.
        s.policy = new Policy();
        PolicyRule rule = new PolicyRule();
        rule.setTarget("kids");
        rule.setAction(PolicyAction.NONE);
        s.policy.setRules(asList(rule));
        s.routes = new Routes();
        // Arguments: id "0", start 22:00, end 07:30 (earlier than the start), label "night", a
        // block action, enabled, lastModified 9.
        Routes.Route route = new Routes.Route("0", 22, 0, 7, 30, "night", new Routes.Action(Routes.ActionType.ACTION_BLOCK, "v"), true, 9);
        // Sets only bit 6, so days becomes 64.
        route.setActiveOn(6, true);
        s.routes.addRoute(route);
        s.token = new Token("tok");
        NetworkSnapshotProto proto = snapshotToProto(s);
        NetworkSnapshot back = snapshotFromProto(NetworkSnapshotProto.parseFrom(proto.toByteArray()));
        assertEquals(proto, snapshotToProto(back));
        assertEquals("kids", back.policy.getRules().get(0).getTarget());
        assertEquals("Acme Telecom", back.internetInfo.getIspName());
        // hostInfo never set an ISP name, so this value is copied from internetInfo when the
        // snapshot is read back.
        assertEquals("Acme Telecom", back.hostInfo.getIspName());
        // The interface never set a signal strength, and the mapper reads that absence back as
        // Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, back.networkInterface.getSignalStrength());
        assertTrue(back.routes.getRoutes().get(0).isActiveOn(6));
        // Host details also map on their own, and the related host list keeps its host name.
        assertEquals("r", detailsFromProto(detailsToProto(s.hostDetails, true)).getRelated().get(0).getHostName());
    }

    @Test
    public void userSettings() throws Exception {
        UserSettings u = new UserSettings();
        u.setUserId("u1");
        u.setDisplayName("Ann");
        u.setFirstName("Ann");
        u.setLastName("Lee");
        u.setLanguage("en");
        u.setCity("Rome");
        u.setAge(30);
        u.setTags(asList("a", "b"));
        u.setAccountType(UserSettings.AccountType.PREMIUM);
        u.setMailMode(UserSettings.MailMode.SUMMARY);
        u.setMessageMode(UserSettings.MessageMode.SINGLE);
        u.setTechAttitude(UserSettings.TechAttitude.PRO_OF_TECH);
        UserSettingsProto proto = userSettingsToProto(u);
        UserSettings back = userSettingsFromProto(UserSettingsProto.parseFrom(proto.toByteArray()));
        // Tags, enums and plain strings must all survive for the two messages to be equal.
        assertEquals(proto, userSettingsToProto(back));
        assertEquals(asList("a", "b"), back.getTags());
        assertEquals(UserSettings.AccountType.PREMIUM, back.getAccountType());
    }

    @Test
    public void subscription() throws Exception {
        // The subscription is mapped from the message side only. The expiry of 1000 becomes a Date
        // whose getTime() is 1000 milliseconds.
        Subscription sub = subscriptionFromProto(SubscriptionProto.parseFrom(SubscriptionProto.newBuilder().setId("s").setProductId("pro")
                .setStatus(SubscriptionProto.Status.SUSPENDED).setExpiry(1000).setTrial(true).build().toByteArray()));
        assertEquals(asList("s", "pro", Subscription.Status.SUSPENDED, 1000L, true),
                asList(sub.getId(), sub.getProductId(), sub.getStatus(), sub.getExpiryDate().getTime(), sub.isTrial()));
        // a reply without a status is not taken for OK
        assertNull(subscriptionFromProto(SubscriptionProto.newBuilder().setId("s").build()).getStatus());
    }

    @Test
    public void feedItem() throws Exception {
        FeedItem item = FeedItem.newBuilder().setTitle("News").setUrl("u").setScore(2.5).addItems(Item.newBuilder()).build();
        // The generated PARSER reads the bytes back directly, with no ProtoMapper step involved.
        FeedItem back = FeedItem.PARSER.parseFrom(item.toByteArray());
        // The one empty Item added by addItems still counts, so the item count is 1.
        assertEquals(asList("News", "u", 2.5, 1), asList(back.getTitle(), back.getUrl(), back.getScore(), back.getItemsCount()));
        // Without the title and score, a required field is unset, so isInitialized() is false and
        // build() would throw UninitializedMessageException.
        assertFalse(FeedItem.newBuilder().setUrl("u").isInitialized());
    }
}
