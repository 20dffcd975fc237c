/*
 * Parses the fixed header of a cloud answer into status, message and codec. The caller then reads
 * the payload from the same stream, which Streams.decodeBody wraps according to the codec read
 * here.
 */
package api.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The header in front of every cloud answer: status, message ("" for none) and the payload's codec, each
 * as a length-prefixed UTF string (DataInput.readUTF). Parsing reads the header only; the payload follows.
 */
public class ApiResponse {

    public enum Status {OK, AUTHFAIL, ACCOUNTEXPIRED, NETLIMITHIT, NOTFOUND}

    public enum Codec {CODEC_NONE, CODEC_LZ4}

    private final Status status;
    private final String message;
    private final Codec codec;

    private ApiResponse(Status status, String message, Codec codec) {
        this.status = status;
        this.message = message;
        this.codec = codec;
    }

    public static ApiResponse parse(InputStream stream) throws IOException {
        // The DataInputStream is never closed, so the underlying stream stays open for the payload
        // that follows the header.
        DataInputStream in = new DataInputStream(stream);
        // Status.valueOf throws IllegalArgumentException for a name outside the enum, so an
        // unknown status fails the whole parse. A stream that ends early makes readUTF throw
        // EOFException.
        Status status = Status.valueOf(in.readUTF());
        String message = in.readUTF();
        // The empty string is turned into null here, so callers test message() against null and
        // never against "".
        return new ApiResponse(status, message.isEmpty() ? null : message, Codec.valueOf(in.readUTF()));
    }

    public Status status() {
        return status;
    }

    public String message() {
        return message;
    }

    public Codec codec() {
        return codec;
    }
}
