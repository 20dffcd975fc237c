/*
 * Helpers on either side of ApiResponse. decodeBody wraps the payload that follows the header
 * according to the header's codec. requestBody serializes a protobuf message and always
 * LZ4-compresses it through Lz4Codec, whatever codec an answer used.
 */
package api.client;

import com.google.protobuf.MessageLite;

import net.jpountz.lz4.LZ4FrameInputStream;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.RequestBody;

/** Payload streams: answers decoded by their codec, requests sent LZ4-compressed. */
public class Streams {

    public static InputStream decodeBody(ApiResponse response, InputStream stream) throws IOException {
        return response.codec() == ApiResponse.Codec.CODEC_LZ4 ? new LZ4FrameInputStream(stream) : stream;
    }

    public static RequestBody requestBody(MessageLite message) throws IOException {
        return Lz4Codec.compress(Lz4Codec.CODEC, message.toByteArray());
    }
}
