/*
 * Turns raw bytes into an OkHttp body of type application/octet-stream. The bytes are compressed
 * as an LZ4 frame when the codec is CODEC_LZ4 and copied unchanged otherwise.
 */
package api.client;

import net.jpountz.lz4.LZ4FrameOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Upload bodies in the codec the client asks answers in (LZ4 frame format). */
public class Lz4Codec {

    public static final ApiResponse.Codec CODEC = ApiResponse.Codec.CODEC_LZ4;

    public static RequestBody compress(ApiResponse.Codec codec, byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the LZ4 stream through try-with-resources writes the end of the frame before the
        // bytes are read below. For any other codec the plain buffer is the target, and closing a
        // ByteArrayOutputStream has no effect.
        try (OutputStream out = codec == ApiResponse.Codec.CODEC_LZ4 ? new LZ4FrameOutputStream(bytes) : bytes) {
            out.write(data);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex); // in memory: not expected
        }
        return RequestBody.create(bytes.toByteArray(), MediaType.get("application/octet-stream"));
    }
}
