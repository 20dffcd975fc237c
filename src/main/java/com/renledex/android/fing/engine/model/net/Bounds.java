/*
 * Immutable box, passed as minimum latitude, minimum longitude, maximum latitude, then maximum
 * longitude.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Bounds {
    private final double minLatitude, minLongitude, maxLatitude, maxLongitude;
}
