/*
 * Mutable record filled through setters. Strings start null, numbers 0 and flags false, and sector
 * stays null until set, so readers must handle partial data.
 */
package com.renledex.android.fing.engine.model.info;

import lombok.Getter;
import lombok.Setter;

/**
 * Who holds an internet address and where it is.
 */
@Getter
@Setter
public class HostInfo {
    private String hostName, address, country, countryCode, region, regionCode, city, postalCode, isp, organization, asn, timeZone, ispName;
    private double latitude, longitude;
    private boolean mobile, proxy, hosting;
    private Sector sector;
    private long timestamp;

    public enum Sector {EDUCATION, COMMERCIAL, PUBLIC}
}
