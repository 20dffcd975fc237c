/*
 * Reduced copy of an Android Location keeping only latitude, longitude, accuracy, provider and
 * time. create builds one from a Location and toLocation rebuilds a Location; both log failures
 * and return null instead of throwing.
 */
package com.bradania.android.sdk.model;

import android.location.Location;

import com.bradania.android.sdk.util.SdkLogger;

public class SimpleLocation {

    /**
     * Boxed, and toLocation treats a null in any of them as making the copy unusable.
     */
    private Double latitude;
    private Double longitude;
    private Float accuracy;
    private String provider;
    private Long time;

    public SimpleLocation(double latitude, double longitude, float accuracy, String provider, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
        this.time = time;
    }

    public static SimpleLocation create(Location location) {
        // A null Location yields null without logging.
        if (location == null) return null;
        try {
            return new SimpleLocation(
                    location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                    location.getProvider(), location.getTime()
            );
        } catch (Exception e) {
            SdkLogger.logMessage("@ SimpleLocation::create() -> " + e.getMessage());
        }
        return null;
    }

    public Location toLocation() {
        try {
            // Any null field returns null rather than a partial Location.
            if (latitude == null || longitude == null || accuracy == null || provider == null || time == null) {
                return null;
            }
            // Speed, altitude, bearing and other Location data were never copied, so they keep the
            // new Location's defaults.
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);
            location.setTime(time);
            return location;

        } catch (Exception e) {
            SdkLogger.logMessage("@ SimpleLocation::generateLocation() -> " + e.getMessage());
            return null;
        }
    }
}
