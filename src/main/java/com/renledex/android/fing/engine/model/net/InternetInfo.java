/*
 * Immutable snapshot of the internet connection, made only through Builder. Callers set public
 * fields and call build(), which hands them to the private constructor in declared order.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What is known of the network's internet connection and its provider.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class InternetInfo {
    private final IpAddress address;
    private final String hostName, isp, organization, asn, country, countryCode, region, city, ispName, timeZone, postalCode, continent, version;
    /**
     * Boxed types, so null can mean unknown where a primitive would read as 0.
     */
    private final Double latitude, longitude;
    private final Integer uploadSpeed, downloadSpeed;

    public static class Builder {
        public IpAddress address;
        public String hostName, isp, organization, asn, country, countryCode, region, city, ispName, timeZone, postalCode, continent, version;
        public Double latitude, longitude;
        public Integer uploadSpeed, downloadSpeed;

        public InternetInfo build() {
            // Positional call: a new field must be inserted here exactly where it sits among the
            // declared fields, or values land in the wrong getters.
            return new InternetInfo(address, hostName, isp, organization, asn, country, countryCode, region, city, ispName, timeZone,
                    postalCode, continent, version, latitude, longitude, uploadSpeed, downloadSpeed);
        }
    }
}
