package com.bradania.android.sdk.Room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void daosInsertReplaceGetAndDelete() throws Exception {
        Object[] out = new Object[4];
        // Room refuses the main thread, like the workers that use it.
        Thread t = new Thread(() -> {
            AppDatabase db = AppDatabase.buildDatabase(RuntimeEnvironment.getApplication());
            db.backupDataDao().delete(db.backupDataDao().getAll().toArray(new BackupData[0])); // the singleton outlives other tests
            LocationEntity e = new LocationEntity();
            e.bssid = "aa:bb";
            e.locationJson = "{\"provider\":\"fused\"}";
            db.mlsDataDao().insert(e);
            e.locationJson = "{\"provider\":\"IGNORE\"}";
            db.mlsDataDao().insert(e);
            out[0] = db.mlsDataDao().getLocationByBssid("aa:bb").locationJson;
            out[1] = db.mlsDataDao().getLocationByBssid("cc:dd");
            for (String type : new String[]{"logPassive", "wifiCare"}) {
                BackupData b = new BackupData();
                b.timestamp = 5;
                b.type = type;
                b.data = "{}";
                db.backupDataDao().insert(b);
            }
            List<BackupData> all = db.backupDataDao().getAll();
            out[2] = all.size();
            db.backupDataDao().delete(all.get(0));
            out[3] = db.backupDataDao().getAll().get(0).type;
        });
        t.start();
        t.join();
        assertEquals("{\"provider\":\"IGNORE\"}", out[0]);
        assertNull(out[1]);
        assertEquals(2, out[2]);
        assertEquals("wifiCare", out[3]);
    }
}
