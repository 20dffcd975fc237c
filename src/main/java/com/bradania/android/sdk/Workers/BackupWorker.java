/*
 * Uploads rows saved in the local backup table while Wi-Fi is connected. Each row is sent through
 * the sender that matches its type, and it is deleted only when the send reports success.
 * logPassive rows are gathered and sent as JSON arrays in batches. On a full pass, the worker
 * saves the completion timestamp that AlarmReceiver uses to decide whether to start this worker
 * again.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Helpers.ConnectionIssueReporter;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.bradania.android.sdk.Room.BackupDataDao;
import com.bradania.android.sdk.akamai.AkamaiTest;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupWorker extends Worker {

    /**
     * This is the maximum number of passive rows sent in one request.
     */
    private int batchSize = 100;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            SdkLogger.logMessage("BackupWorker - STARTED");
            CommonUtils.logAnalyticsEvent(getApplicationContext(), "BW_started");

            if (!CommonUtils.isWifiConnected(getApplicationContext())) {
                CommonUtils.logAnalyticsEvent(getApplicationContext(), "BW_wifi_not_connected2");
                SdkLogger.logMessage("! BackupWorker: isConnectedWifi == false");
                // It reports success so WorkManager does not retry. The completion timestamp is
                // not updated, so the alarm may enqueue the worker again at its next hourly check.
                return Result.success();
            }

            // getting all data from db
            AppDatabase db = AppDatabase.buildDatabase(getApplicationContext());
            BackupDataDao dao = db.backupDataDao();
            // All rows are loaded into memory at once.
            List<BackupData> results = dao.getAll();

            List<BackupData> logPassiveList = new ArrayList<>();
            {
                SdkLogger.logMessage("===== DATA FROM DB ======");
                // Rows of a type not listed here are left in the table untouched. A row whose send
                // fails also stays for the next run.
                for (BackupData data : results) {
                    SdkLogger.logMessage(data.timestamp + "|" + data.type);
                    if (data.type.contentEquals("logA")) {
                        // A test object with a null callback is built only to send this backup.
                        boolean isOk = new AkamaiTest(null).sendBackupToLogA(getApplicationContext(), data.data);
                        if (isOk) {
                            dao.delete(data);
                        }
                    } else if (data.type.contentEquals("logConnectionIssue")) {
                        boolean isOk = new ConnectionIssueReporter(getApplicationContext()).sendWithRetry(data.data, 0);
                        if (isOk) {
                            dao.delete(data);
                        }
                    } else if (data.type.contentEquals("logC")) {
                        boolean isOk = ProbeCommandsManager.sendBackupToLogc(getApplicationContext(), data.data);
                        if (isOk) {
                            dao.delete(data);
                        }
                    } else if (data.type.contentEquals("postResult")) {
                        boolean isOk = ProbeCommandsManager.sendBackupPostResult(getApplicationContext(), data.data);
                        if (isOk) {
                            dao.delete(data);
                        }
                    } else if (data.type.contentEquals("logPassive")) {
                        long diff = System.currentTimeMillis() - data.timestamp;
                        // 7 days is 604,800,000 ms, which still fits in an int, so the product
                        // does not overflow. Older passive rows are dropped without being sent.
                        if (diff > 7 * 24 * 60 * 60 * 1000) { // remove backup after 7 days
                            dao.delete(data);
                        } else
                            logPassiveList.add(data);
                    } else if (data.type.contentEquals("wifiCare")) {
                        // Wi-Fi care rows have the same 7-day limit but are sent one by one rather
                        // than batched.
                        long diff = System.currentTimeMillis() - data.timestamp;
                        if (diff > 7 * 24 * 60 * 60 * 1000) { // remove backup after 7 days
                            dao.delete(data);
                        } else {
                            boolean isOk = WifiCareWorker.sendBackupResult(data.data);
                            if (isOk) {
                                dao.delete(data);
                            }
                        }
                    }
                }
            }
            //***** PASSIVE LOG's BACKUP
            {
                SdkLogger.logMessage("BackupWorker: passiveLogList size -> " + logPassiveList.size());
                if (!logPassiveList.isEmpty()) {

                    JSONArray jsonArray = new JSONArray();
                    List<BackupData> deleteList = new ArrayList<>();

                    // A batch is flushed after every 100th index and at the last index. For
                    // example, 250 rows are sent as 100, 100 and 50. A row whose JSON fails to
                    // parse is neither sent nor deleted, so it stays until the 7-day rule removes
                    // it.
                    for (int i = 0; i < logPassiveList.size(); i++) {
                        try {
                            JSONObject jsonObject = new JSONObject(logPassiveList.get(i).data);
                            jsonArray.put(jsonObject);
                            deleteList.add(logPassiveList.get(i));
                        } catch (JSONException e) {
                            SdkLogger.logThrowable(e);
                        }
                        if ((i + 1) % batchSize == 0 || i == logPassiveList.size() - 1) {
                            SdkLogger.logMessage("BackupWorker:SENDING: i = " + i);
                            boolean isOk = PassiveWorker.sendToLogPm(getApplicationContext(), jsonArray.toString());
                            if (isOk) {
                                // Only rows that were parsed into this batch are deleted. When the
                                // send fails, the whole batch stays stored.
                                dao.delete(deleteList.toArray(new BackupData[deleteList.size()]));
                                SdkLogger.logMessage("BackupWorker:SENT");
                            } else {
                                SdkLogger.logMessage("@ BackupWorker: SENDING - FAILED!");
                            }
                            // Both buffers are reset after every flush, whatever the result, so a
                            // failed batch is not carried into the next one.
                            deleteList.clear();
                            jsonArray = new JSONArray();
                        }
                    }

                } else {
                    CommonUtils.logAnalyticsEvent(getApplicationContext(), "BW_empty_passive_list");
                }
            }

            // This point is reached only when the whole pass finished without throwing.
            ProbePreferences.getInstance(getApplicationContext()).setLatestBackupWorkerTimestamp(System.currentTimeMillis());
            CommonUtils.logAnalyticsEvent(getApplicationContext(), "BW_finished");
            SdkLogger.logMessage("BackupWorker - FINISHED");

        } catch (Throwable t) {
            SdkLogger.logThrowable(t);
            SdkLogger.logCrashlytics(new Exception(t), getApplicationContext());
        }

        // Every path returns success, so WorkManager never retries this job; unsent rows simply
        // wait for a later run.
        return Result.success();
    }

}
