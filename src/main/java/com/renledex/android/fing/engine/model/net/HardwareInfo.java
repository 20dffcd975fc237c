/*
 * Immutable device hardware details. Both string lists are held as given.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class HardwareInfo {
    private final String brand;
    private final List<String> supportedOses;
    private final String familyName, hardwareVersion;
    private final List<String> supportedUpgrades;
    private final long yearAnnounced;
}
