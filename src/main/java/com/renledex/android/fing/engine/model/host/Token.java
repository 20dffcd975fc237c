/*
 * Immutable wrapper around a single string, read with getValue().
 */
package com.renledex.android.fing.engine.model.host;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Token {
    private final String value;
}
