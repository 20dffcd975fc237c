package com.bradania.android.sdk.Room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A report that could not be sent yet. type tells BackupWorker where to resend it: logA,
 * logConnectionIssue, logC, postResult, logPassive or wifiCare.
 */
@Entity
public class BackupData {

    @PrimaryKey(autoGenerate = true)
    public long id;

    public long timestamp;

    public String type;

    public String data;
}
