/*
 * Mutable holder for one RelatedHost, two lists of them and two times. Every field is null or 0
 * until its setter is called.
 */
package com.renledex.android.fing.engine.model.host;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class HostDetails {
    private RelatedHost host;
    private List<RelatedHost> neighbors, related;
    private long createdTime, updatedTime;
}
