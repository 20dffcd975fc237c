/*
 * Value type for MAC addresses. Factories build one from raw bytes or text and return null on bad
 * input. Equality compares array contents, so two parses of the same text are equal, and EMPTY
 * never equals ZERO because their lengths differ.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * A six-byte MAC address. EMPTY stands for no address at all and has no bytes to encode.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HardwareAddress {
    /**
     * Zero-length, so toBytes() returns null for it.
     */
    public static final HardwareAddress EMPTY = new HardwareAddress(new byte[0]);
    /**
     * DEFAULT is another name for the ZERO instance, not a separate object.
     */
    public static final HardwareAddress ZERO = new HardwareAddress(new byte[6]), DEFAULT = ZERO;
    // Android gives 02:00:00:00:00:00 for an interface whose real MAC it hides.
    public static final HardwareAddress DEFAULT_INTERFACE = new HardwareAddress(new byte[]{2, 0, 0, 0, 0, 0});

    private final byte[] bytes;

    /**
     * Null unless there are exactly six bytes.
     */
    public static HardwareAddress fromBytes(byte[] bytes) {
        // The array is cloned so later writes to the caller's array cannot change this address. A
        // null array, or one of 5 or 7 bytes, gives null.
        return bytes != null && bytes.length == 6 ? new HardwareAddress(bytes.clone()) : null;
    }

    /**
     * Reads "aa:bb:cc:dd:ee:ff" (or with '-'); null for anything else.
     */
    public static HardwareAddress parse(String s) {
        // Either separator is accepted at each position. Any other text, including surrounding
        // spaces, gives null.
        if (s == null || !s.matches("\\p{XDigit}{2}([:-]\\p{XDigit}{2}){5}")) {
            return null;
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            // Each byte pair starts every three characters: i = 2 reads characters 6 and 7. "ff"
            // parses to 255, and the cast stores -1.
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 3, i * 3 + 2), 16);
        }
        return new HardwareAddress(bytes);
    }

    public byte[] toBytes() {
        // Returns a copy, so callers cannot change this address through it.
        return bytes.length == 0 ? null : bytes.clone();
    }
}
