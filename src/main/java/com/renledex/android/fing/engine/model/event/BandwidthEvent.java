/*
 * Immutable event bundling the Bandwidth flows measured for one endpoint over one period.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.cloud.user.usage.Bandwidth;
import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.Getter;

import java.util.List;

@Getter
public class BandwidthEvent extends Event {
    private final Endpoint endpoint;
    private final long period;
    private final List<Bandwidth> flows;

    /**
     * The flows list is kept as the same reference, so later changes made by the caller show
     * through getFlows().
     */
    public BandwidthEvent(long timestamp, Endpoint endpoint, long period, List<Bandwidth> flows) {
        super(timestamp);
        this.endpoint = endpoint;
        this.period = period;
        this.flows = flows;
    }
}
