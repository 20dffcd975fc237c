/*
 * Immutable name and value pair attached to a Feed.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FeedAttribute {
    private final String name, value;
}
