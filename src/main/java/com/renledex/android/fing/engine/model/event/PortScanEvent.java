/*
 * Records the open ports found on one endpoint. The scan's own time is kept apart from the event
 * timestamp, and the port list is held by reference rather than copied.
 */
package com.renledex.android.fing.engine.model.event;

import api.client.OpenPort;
import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

import java.util.List;

@Getter
public class PortScanEvent extends Event {
    private final Endpoint endpoint;
    private final long scanTime;
    private final List<OpenPort> ports;

    public PortScanEvent(long timestamp, Endpoint endpoint, long scanTime, List<OpenPort> ports) {
        super(timestamp);
        this.endpoint = endpoint;
        this.scanTime = scanTime;
        this.ports = ports;
    }
}
