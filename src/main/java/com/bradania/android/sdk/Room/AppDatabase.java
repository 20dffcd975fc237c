/*
 * Room database over the location cache and the resend queue. It is reached only through
 * buildDatabase, which lazily opens one shared instance and hands out the two DAOs.
 */
package com.bradania.android.sdk.Room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The SDK's local store: the BSSID location cache and the rows that wait to be resent. One
 * instance per process, opened on first use.
 */
@Database(entities = {LocationEntity.class, BackupData.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // volatile so that the unlocked null check in buildDatabase sees a fully built instance
    // published by another thread.
    private static volatile AppDatabase instance;

    public abstract MlsDataDao mlsDataDao();

    public abstract BackupDataDao backupDataDao();

    public static AppDatabase buildDatabase(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The second check under the lock stops two threads that both saw null from
                    // building two databases; the application context keeps the singleton from
                    // holding an Activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "bradania_sdk.db").build();
                }
            }
        }
        return instance;
    }
}
