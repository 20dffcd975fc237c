/*
 * Looks up and stores cached locations by BSSID. A lookup that finds no row returns null, since
 * the query yields at most one entity and Room maps an empty result to null.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface MlsDataDao {

    @Query("SELECT * FROM LocationEntity WHERE bssid = :bssid LIMIT 1")
    LocationEntity getLocationByBssid(String bssid);

    /**
     * Replaces the row of the same BSSID, which is how a moved access point gets marked IGNORE.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LocationEntity entity);
}
