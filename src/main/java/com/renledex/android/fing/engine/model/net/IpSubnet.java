/*
 * Immutable pair of a base address and its prefix length.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class IpSubnet {
    private final IpAddress address;
    private final int prefixLength;
}
