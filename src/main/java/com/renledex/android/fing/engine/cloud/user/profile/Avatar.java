/*
 * Lombok generates a static from(value) factory and getValue(), and makes the constructor private.
 */
package com.renledex.android.fing.engine.cloud.user.profile;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "from")
public class Avatar {
    private final String value;
}
