/*
 * Geofence value with an extra text label; the id, centre and radius go to ExGeofence, and the
 * inherited toString leaves the label out.
 */
package com.bradania.android.sdk.c.config;

public class ExGeofenceLabeled extends ExGeofence {

    private String label;

    public ExGeofenceLabeled(String geofenceId, double latitude, double longitude, long radius, String label) {
        super(geofenceId, latitude, longitude, radius);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
