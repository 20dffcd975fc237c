/*
 * Immutable per-port record of name, service, protocol, application and state strings, plus a
 * numeric reason and a ttl.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The switch port a node is plugged into.
 */
@Getter
@AllArgsConstructor
public class PortInfo {
    private final String name, service, protocol, application, state;
    private final int reason;
    private final long ttl;
}
