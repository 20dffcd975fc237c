/*
 * Puts a report about an endpoint on the timeline. Kind, title, message and severity are all plain
 * strings, passed in that order, so the compiler will not catch a swap.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

@Getter
public class ReportEvent extends Event {
    private final Endpoint endpoint;
    private final String kind, title, message, severity;

    public ReportEvent(long timestamp, Endpoint endpoint, String kind, String title, String message, String severity) {
        super(timestamp);
        this.endpoint = endpoint;
        this.kind = kind;
        this.title = title;
        this.message = message;
        this.severity = severity;
    }
}
