/*
 * Puts a free title and body on the network timeline, both stored as given.
 */
package com.renledex.android.fing.engine.model.event;

import lombok.Getter;

@Getter
public class MessageEvent extends Event {
    private final String title, body;

    public MessageEvent(long timestamp, String title, String body) {
        super(timestamp);
        this.title = title;
        this.body = body;
    }
}
