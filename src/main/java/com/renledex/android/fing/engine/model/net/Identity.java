package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A model version of -1 is unknown.
 */
@Getter
@AllArgsConstructor
public class Identity {
    private final String accuracy, confidence, region, city;
    private final long modelVersion;
}
