/*
 * Attaches a free-text note to one endpoint on the network timeline.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

@Getter
public class NoteEvent extends Event {
    private final Endpoint endpoint;
    private final String note;

    public NoteEvent(long timestamp, Endpoint endpoint, String note) {
        super(timestamp);
        this.endpoint = endpoint;
        this.note = note;
    }
}
