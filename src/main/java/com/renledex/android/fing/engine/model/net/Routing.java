/*
 * Immutable routing view: the default interface, gateway and address, all interface names, their
 * InterfaceGroups, and a timestamp.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class Routing {
    private final String defaultInterface, defaultGateway, defaultAddress;
    private final List<String> interfaces;
    private final List<InterfaceGroup> groups;
    private final long timestamp;
}
