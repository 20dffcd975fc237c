/*
 * Mutable pairing of service and vendor info, both null until set.
 */
package com.renledex.android.fing.engine.model.info;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InfoExtras {
    private ServiceInfo service;
    private VendorInfo vendor;
}
