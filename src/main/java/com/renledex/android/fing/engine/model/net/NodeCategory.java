/*
 * Open set of device categories. Each one wraps a name, and two categories are equal when their
 * names are equal.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * A device category by name; toString() gives the name that parse() reads.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class NodeCategory {
    public static final NodeCategory UNDEFINED = new NodeCategory("UNDEFINED");

    private final String name;

    public static NodeCategory parse(String s) {
        // Always creates a new instance, but equality is by name, so
        // parse("UNDEFINED").equals(UNDEFINED) is true even though == is false.
        return new NodeCategory(s);
    }

    @Override
    public String toString() {
        return name;
    }
}
