/*
 * Fills the Room backup table with rows of every type and age, runs the backup worker once through
 * the SDK, then checks where each row went. Sent rows must reach their stub path and be deleted.
 * Expired passive and Wi-Fi care rows must be deleted without being sent. The post-result row must
 * stay, since no post-result URL is stored. The table is written and read on separate threads that
 * the test joins, and the worker is queued only after the inserts are done.
 */
package com.bradania.android.sdk.Workers;

import static com.bradania.android.sdk.SdkHost.received;
import static com.bradania.android.sdk.SdkHost.waitFor;
import static org.junit.Assert.*;

import android.app.Application;

import androidx.work.WorkInfo;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.bradania.android.sdk.Room.BackupDataDao;
import com.bradania.android.sdk.SdkHost;
import com.bradania.android.sdk.Tests.SdkStartTest;
import com.bradania.android.sdk.probe.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupWorkerTest {

    // Each kept row goes back to its endpoint and is deleted once taken; passive and Wi-Fi care rows
    // older than 7 days are dropped unsent; a post-result row waits while no post-result URL is stored.
    @Test
    public void resendsByTypeAndDropsExpiredRows() throws Exception {
        Application app = SdkHost.setUp(true);
        // Sets up work execution on a cached thread pool before the one-time worker is queued.
        SdkStartTest.work(app, Executors.newCachedThreadPool());
        // old is 8 days back, past the 7-day limit: 8*24*3600000 = 691,200,000 ms before now.
        long now = System.currentTimeMillis(), old = now - 8 * 24 * 3600_000L;
        // Wi-Fi care rows carry a compressed ResultJSON, and %s becomes each row's UniqueID, so
        // the test can tell the sent and dropped rows apart.
        String care = "{\"UniqueID\":\"%s\",\"ResultJSON\":\"" + NetworkUtils.compress("{\"wifiNetwork\":[]}") + "\"}";
        // Each row is type, timestamp and data; two types appear twice, once fresh and once 8 days
        // old.
        Object[][] rows = {{"logA", now, "{\"backup\":\"a\"}"}, {"logConnectionIssue", now, "{\"ConnectionIssue\":\"backup-ci\"}"},
                {"logC", now, "{\"Result\":\"backup-c\"}"}, {"postResult", now, "{\"Result\":\"backup-post\"}"},
                {"logPassive", now, "{\"backup\":\"fresh\"}"}, {"logPassive", old, "{\"backup\":\"old\"}"},
                {"wifiCare", now, String.format(care, "backup-new")}, {"wifiCare", old, String.format(care, "backup-old")}};
        BackupDataDao dao = AppDatabase.buildDatabase(app).backupDataDao();
        List<String> left = new ArrayList<>();
        // Room refuses database access on the main thread by default, so inserts and reads run on
        // their own threads and are joined before going on.
        Thread insert = new Thread(() -> {
            // Clears rows left by earlier tests in the same database, so only this table's rows
            // count.
            for (BackupData b : dao.getAll()) dao.delete(b);
            for (Object[] row : rows) {
                BackupData b = new BackupData();
                b.type = (String) row[0];
                b.timestamp = (Long) row[1];
                b.data = (String) row[2];
                dao.insert(b);
            }
        });
        insert.start();
        insert.join();
        BradaniaSDK.Probe.startBackupWorkerOnce(app);
        // Waits for the unique work named BackupWorker_ONE_TIME to reach SUCCEEDED.
        assertTrue(waitFor(() -> SdkStartTest.is(app, "BackupWorker_ONE_TIME", WorkInfo.State.SUCCEEDED), 60));
        Thread read = new Thread(() -> dao.getAll().forEach(b -> left.add(b.type)));
        read.start();
        read.join();
        // Only postResult remains: every other row was sent and deleted, or dropped for age.
        assertEquals("[postResult]", left.toString());
        assertTrue(received("/logA").contains("{\"backup\":\"a\"}"));
        assertTrue(received("/logCI").contains("{\"ConnectionIssue\":\"backup-ci\"}"));
        assertTrue(received("/logc").contains("{\"Result\":\"backup-c\"}"));
        // Passive rows go out compressed as one JSON array, and the newest /logPM upload
        // decompresses to the fresh row alone.
        String pm = NetworkUtils.decompress(received("/logPM").get(received("/logPM").size() - 1));
        assertEquals("[{\"backup\":\"fresh\"}]", pm);
        String care2 = String.join("\n", received("/Users.svc/json/InsertWifiScanResults"));
        // The fresh care row was sent and the 8-day-old one was not.
        assertTrue(care2.contains("backup-new") && !care2.contains("backup-old"));
    }
}
