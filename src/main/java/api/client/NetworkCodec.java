/*
 * Writes a snapshot and then each of its members as consecutive length-delimited protobuf
 * messages, converting through ProtoMapper. Reading takes them back in the same order.
 */
package api.client;

import com.renledex.android.fing.engine.model.net.Node;
import com.renledex.android.fing.engine.model.net.NetworkSnapshot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A network document: the snapshot, then its member_count nodes, each a length-delimited message. */
public class NetworkCodec {

    public void encode(NetworkSnapshot network, OutputStream out) throws IOException {
        ProtoMapper.snapshotToProto(network).writeDelimitedTo(out);
        // Every member is written, and the decoder reads exactly the member count stored in the
        // snapshot message. That count must therefore match the number of members written here.
        for (Node node : network.members) {
            ProtoMapper.nodeToProto(node).writeDelimitedTo(out);
        }
    }

    public NetworkSnapshot decode(InputStream in) throws IOException {
        NetworkSnapshotProto proto = NetworkSnapshotProto.parseDelimitedFrom(in);
        NetworkSnapshot network = ProtoMapper.snapshotFromProto(proto);
        // Members are appended to the list that snapshotFromProto returns, one delimited node
        // message per loop pass.
        for (int i = 0; i < proto.getMemberCount(); i++) {
            network.members.add(ProtoMapper.nodeFromProto(NodeProto.parseDelimitedFrom(in)));
        }
        return network;
    }
}
