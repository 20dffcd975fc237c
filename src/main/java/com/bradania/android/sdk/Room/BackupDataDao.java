/*
 * Reads every queued report, adds one, and deletes the given rows, which Room matches by their id
 * primary key.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BackupDataDao {

    @Query("SELECT * FROM BackupData")
    List<BackupData> getAll();

    @Insert
    void insert(BackupData data);

    @Delete
    void delete(BackupData... data);
}
