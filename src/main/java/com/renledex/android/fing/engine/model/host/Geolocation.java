/*
 * Lombok's constructor takes only the final fields (country, region, city, accuracy) and leaves
 * coordinates out.
 */
package com.renledex.android.fing.engine.model.host;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Where an address is placed.
 */
@Getter
@RequiredArgsConstructor
public class Geolocation {
    private final String country, region, city;
    private final double accuracy;
    private Object coordinates;
}
