/*
 * Immutable. The extra field is an untyped Object, so callers must cast it themselves.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The node an event is about.
 */
@Getter
@AllArgsConstructor
public class Endpoint {
    private final HardwareAddress macAddress;
    private final String name, typeName;
    private final Object extra;
}
