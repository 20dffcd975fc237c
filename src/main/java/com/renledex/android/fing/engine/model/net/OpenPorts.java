/*
 * Immutable result of a port scan: when it ran and which port numbers answered.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class OpenPorts {
    private final long scanTime;
    private final List<Long> ports;
}
