/*
 * Mutable latitude, longitude and accuracy, all 0 until set.
 */
package com.renledex.android.fing.engine.model.info;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Position {
    private double latitude, longitude, accuracy;
}
