/*
 * Immutable flow record whose Lombok constructor takes endpoint, download, upload, downloadPeak
 * and uploadPeak in that order.
 */
package com.renledex.android.fing.engine.cloud.user.usage;

import com.renledex.android.fing.engine.model.net.Endpoint;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Bandwidth {
    private final Endpoint endpoint;
    private final long download, upload, downloadPeak, uploadPeak;
}
