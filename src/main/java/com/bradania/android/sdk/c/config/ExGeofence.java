/*
 * Plain value holder for a circular geofence: an id, a centre latitude and longitude, and a
 * radius, fixed at construction because there are no setters.
 */
package com.bradania.android.sdk.c.config;

public class ExGeofence {

    private String geofenceId;
    private double latitude;
    private double longitude;
    private long radius;

    /**
     * Leaves the id null and the numbers at zero.
     */
    public ExGeofence() {
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        // Uses the short labels id, lat and lon.
        return "ExGeofence{" +
                "id='" + geofenceId + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", radius=" + radius +
                '}';
    }

    public ExGeofence(String geofenceId, double latitude, double longitude, long radius) {
        this.geofenceId = geofenceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
