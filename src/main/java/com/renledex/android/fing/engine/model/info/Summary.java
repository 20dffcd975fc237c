/*
 * Immutable summary built through newBuilder() with set-prefixed methods. Unset strings and
 * objects stay null and the timestamp stays 0.
 */
package com.renledex.android.fing.engine.model.info;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderMethodName = "newBuilder", builderClassName = "Builder", setterPrefix = "set")
public class Summary {
    private final String id, name, title, description;
    private final long timestamp;
    private final InfoExtras extras;
    private final Position position;
}
