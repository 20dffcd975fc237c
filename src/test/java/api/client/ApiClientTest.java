/*
 * Runs ApiClient against the stub cloud server, one test per call family: device and user
 * profiles, kit licensing, and network upload, listing and removal. Before each test the stub is
 * started and Hawk is initialised, because the device profile is cached in Hawk under "profile".
 * Calls that need authentication succeed only after setClientToken, and error() turns a refused
 * call into its message so each failure can be compared as text.
 */
package api.client;

import static org.junit.Assert.*;

import com.orhanobut.hawk.Hawk;
import com.renledex.android.fing.engine.model.net.HardwareAddress;
import com.renledex.android.fing.engine.model.net.Ip4Address;
import com.renledex.android.fing.engine.model.net.NetworkSnapshot;
import com.renledex.android.fing.engine.model.net.Node;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

// Each call family against the stub cloud server (stubs/server/stubserver/CloudEndpoints).
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    final ApiClient api = new ApiClient("1.0");
    /**
     * Never set, so no call in these tests is cancelled.
     */
    final AtomicBoolean cancel = new AtomicBoolean();
    /**
     * Filled in by a successful getProfile, and still null after a refused kit attach.
     */
    final AtomicReference<String> token = new AtomicReference<>();
    final NetworkCodec codec = new NetworkCodec();

    @Before
    public void setUp() {
        StubServer.start();
        Hawk.init(RuntimeEnvironment.getApplication()).build();
    }

    interface Call { void run() throws Exception; }

    /**
     * Returns null when the call returns normally and the ApiException message when it throws one;
     * any other exception propagates and fails the test.
     */
    static String error(Call call) throws Exception {
        try {
            call.run();
            return null;
        } catch (ApiException e) {
            return e.getMessage();
        }
    }

    /**
     * Every identifier field is the empty string and there is one member node, so the server side
     * has to supply the network id.
     */
    static NetworkSnapshot home() {
        NetworkSnapshot net = new NetworkSnapshot();
        net.networkId = net.ownerId = net.origin = net.layout = "";
        net.name = "Home";
        net.members.add(new Node(HardwareAddress.parse("00:11:22:33:44:55"), new Ip4Address(0x0101A8C0)));
        return net;
    }

    @Test
    public void profiles() throws Exception {
        UserSettings device = api.getDeviceProfile("WiFiScan", cancel, "fcm");
        // The server gives devices a "device-" user id, and the returned token equals the one
        // cached in Hawk.
        assertTrue(device.getUserId().startsWith("device-"));
        assertEquals(device.getToken(), Hawk.<UserSettings>get("profile").getToken());
        UserSettings ann = api.getProfile("WiFiScan", "ann", "pw", cancel, token, null);
        assertEquals("ann", ann.getUserId());
        assertEquals(ann.getToken(), token.get());
        assertEquals("Auth error: wrong login or password", error(() -> api.getProfile("WiFiScan", "ann", "bad", cancel, token, null)));
        ann.setFirstName("Ann");
        ann.setLastName("Lee");
        // The profile object carries a token, yet putProfile is refused until setClientToken
        // supplies one to the client.
        assertEquals("Auth error: no valid token", error(() -> api.putProfile(ann)));
        api.setClientToken(token.get());
        assertEquals("Ann", api.putProfile(ann).getFirstName());
        // Count trace: first login gives 1, the wrong password is refused and not counted, and
        // this login gives 2.
        assertEquals(2, api.getProfile("WiFiScan", "ann", "pw", cancel, token, null).getLoginCount());
    }

    // The kit licence stays in force: attaching a kit is refused and the licence comes back revoked.
    @Test
    public void kitLicenceIsRefused() throws Exception {
        assertEquals("Auth error: licence refused",
                error(() -> api.attachKit("WiFiScan", "cust", "lic", "ut", "Kit User", "k@example.com", cancel, token)));
        // The refused attach leaves the token reference untouched.
        assertNull(token.get());
        assertEquals(Subscription.Status.REVOKED, api.verifyLicense("cust", "ut", "app", "lic").getStatus());
    }

    @Test
    public void networks() throws Exception {
        api.setClientToken(api.getDeviceProfile("WiFiScan", cancel, null).getToken());
        Session s1 = new Session("s1", 1, "home");
        // The blank networkId of home() comes back as the session id "s1".
        NetworkSnapshot identified = api.identifyNetwork(s1, home(), codec, null, null);
        assertEquals("s1", identified.networkId);
        assertEquals(1, identified.members.size());
        assertEquals("Home", api.getNetwork(s1, codec, cancel).name);
        File file = File.createTempFile("office", ".fingnet");
        try (FileOutputStream out = new FileOutputStream(file)) {
            codec.encode(home(), out);
        }
        // Uploading the encoded file under session s2 returns the account's list, which now holds
        // s1 and s2.
        assertEquals(2, api.putNetwork(new Session("s2", 3, "office"), file).size());
        assertEquals(2, api.getNetworks(cancel).size());
        // Removing s1 returns the remaining list, headed by s2, after which fetching s1 fails with
        // NOTFOUND.
        assertEquals("s2", api.removeNetwork(s1, cancel).get(0).networkId);
        assertEquals("Api error: NOTFOUND", error(() -> api.getNetwork(s1, codec, cancel)));
    }
}
