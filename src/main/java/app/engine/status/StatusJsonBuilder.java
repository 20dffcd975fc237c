/*
 * Builds JSON objects from snapshots and account data. toFullJson extends toSummaryJson with a
 * nodes array, and toAccountJson gives the attached-account form that AgentManager returns. Two
 * private helpers turn addresses into text: IPs in InetAddress notation and MACs as
 * colon-separated hex. JSONException is rethrown as IllegalStateException, so callers only meet
 * unchecked failures.
 */
package app.engine.status;

import com.renledex.android.fing.engine.model.net.HardwareAddress;
import com.renledex.android.fing.engine.model.net.IpAddress;
import com.renledex.android.fing.engine.model.net.NetworkSnapshot;
import com.renledex.android.fing.engine.model.net.Node;

import api.client.AccountInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Status JSON for the engine's snapshots and account. Values are strings, as in the reporter's
 * progress, enriched and completed; unknown values are left out.
 */
final class StatusJsonBuilder {

    private StatusJsonBuilder() {
    }

    /**
     * The network's name, subnet, gateway, device count and time of the snapshot.
     */
    static JSONObject toSummaryJson(NetworkSnapshot snapshot) {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a missing name, subnet or
            // gateway is simply absent from the output.
            json.put("name", snapshot.name);
            json.put("subnet", snapshot.subnet == null ? null : text(snapshot.subnet.getAddress()) + "/" + snapshot.subnet.getPrefixLength());
            json.put("gateway", text(snapshot.gatewayAddress));
            // Numbers are put as strings so that every value in the object stays a string.
            json.put("nodeCount", Integer.toString(snapshot.nodeCount));
            json.put("timestamp", Long.toString(snapshot.timestamp));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * The summary plus each device's addresses.
     */
    static JSONObject toFullJson(NetworkSnapshot snapshot) {
        JSONObject json = toSummaryJson(snapshot);
        JSONArray nodes = new JSONArray();
        try {
            for (Node node : snapshot.members) {
                JSONArray addresses = new JSONArray();
                // A node without IP addresses still gets an empty "addresses" array.
                for (IpAddress address : node.getIpAddresses()) {
                    addresses.put(text(address));
                }
                // A node without a MAC keeps its object; because the null put removes the key,
                // only "addresses" remains.
                nodes.put(new JSONObject().put("mac", text(node.getMacAddress())).put("addresses", addresses));
            }
            json.put("nodes", nodes);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static JSONObject toAccountJson(AccountInfo account) {
        JSONObject json = new JSONObject();
        try {
            json.put("attached", "true");
            json.put("agentId", account.getAgentId());
            json.put("agentName", account.getAgentName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static String text(IpAddress address) {
        try {
            return address == null ? null : InetAddress.getByAddress(address.toBytes()).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static String text(HardwareAddress address) {
        // A null address, or one without bytes, gives null rather than an empty string.
        byte[] bytes = address == null ? null : address.toBytes();
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X formats a negative byte as unsigned, so 0xFF gives "FF". For example, bytes
            // 0x0A,0x1B give "0A:1B".
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
