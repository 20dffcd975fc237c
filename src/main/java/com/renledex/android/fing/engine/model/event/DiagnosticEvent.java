/*
 * Records one diagnostic run on the network timeline: the endpoint it was run for, five measured
 * figures and the server used. Every value is fixed at construction and read through Lombok
 * getters.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

@Getter
public class DiagnosticEvent extends Event {
    private final Endpoint endpoint;
    private final double download, upload, latency, jitter, packetLoss;
    private final String serverName, serverLocation;

    public DiagnosticEvent(long timestamp, Endpoint endpoint, double download, double upload, double latency, double jitter, double packetLoss, String serverName, String serverLocation) {
        // The event's own timestamp goes up to TimedEvent and is kept apart from the figures
        // stored here.
        super(timestamp);
        this.endpoint = endpoint;
        this.download = download;
        this.upload = upload;
        this.latency = latency;
        this.jitter = jitter;
        this.packetLoss = packetLoss;
        this.serverName = serverName;
        this.serverLocation = serverLocation;
    }
}
