/*
 * Caches one location JSON per BSSID; the key field has a non-null default because the column is
 * declared @NonNull.
 */
package com.bradania.android.sdk.Room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The location last seen at an access point, as PassiveLocationHelper.locationToJson gives it.
 */
@Entity
public class LocationEntity {

    @PrimaryKey
    @NonNull
    public String bssid = "";

    public String locationJson;
}
