/*
 * Policy types, holding only NONE, with a parser that never fails.
 */
package com.renledex.android.fing.engine.model.net;

public enum PolicyType {
    NONE;

    /**
     * The constant with that name, NONE for any other.
     */
    public static PolicyType parse(String s) {
        // Matching is exact and case-sensitive, and a null argument matches nothing because
        // name().equals(null) is false, so it also yields NONE.
        for (PolicyType value : values()) {
            if (value.name().equals(s)) {
                return value;
            }
        }
        return NONE;
    }
}
