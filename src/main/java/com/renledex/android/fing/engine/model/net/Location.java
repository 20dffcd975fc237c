/*
 * Immutable place description made of eight strings, in declared constructor order.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Location {
    private final String countryCode, countryName, regionName, regionCode, cityName, postalCode, timeZone, continent;
}
