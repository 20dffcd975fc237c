/*
 * Immutable. The attributes list is held by reference, and the eight strings come before it in the
 * constructor.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

/**
 * A news feed a node offers. A ranking of -1 is unset.
 */
@Getter
@AllArgsConstructor
public class Feed {
    private final String name, author, content, link, imageLink, updateHours, category, language;
    private final List<FeedAttribute> attributes;
    private final double ranking;
}
