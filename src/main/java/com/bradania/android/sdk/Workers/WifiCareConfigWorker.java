/*
 * Downloads this device's WifiCare configuration when Wi-Fi is connected and stores it with a
 * timestamp, then schedules the WifiCare alarm. A disabled feature, a parse failure or any other
 * exception ends with success. No Wi-Fi connection, or a missing or non-200 response, ends with
 * retry so that WorkManager runs the job again with its backoff.
 */
package com.bradania.android.sdk.Workers;

import static com.bradania.android.sdk.Tests.AppProfile.getProfile;
import static com.bradania.android.sdk.util.CommonUtils.isWifiConnected;
import static com.bradania.android.sdk.util.SdkLogger.logCrashlytics;
import static com.bradania.android.sdk.util.SdkLogger.logMessage;
import static com.bradania.android.sdk.util.SdkLogger.logThrowable;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.HttpClientHelper;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.ProbePreferences;

import okhttp3.Response;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class WifiCareConfigWorker extends Worker {

    public WifiCareConfigWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        try {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

            if (!getProfile(context).isWifiCareEnabled()) {
                logMessage("WifiCareConfigWorker::doWork: WifiCareWorker - permission denied");
                Log.d("VENDOR_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
                return Result.success();
            }

            logMessage("WifiCareConfigWorker::START");

            if (!isWifiConnected(context)) {
                logMessage("@ WifiCareConfigWorker:: no connection!");
                return Result.retry();
            }

            Gson gson = new Gson();

            HashMap<String, String> queryParams = new HashMap<>();
            // The device is identified to the server by the SDK's unique ID, sent as the
            // customerDeviceID query parameter.
            queryParams.put("customerDeviceID", CommonUtils.getUniqueId(context));
            Response deviceConfigResponse = HttpClientHelper.getSync("https://wifiscan.vendorapi.example/Customer/GetWifiScanCustomerDeviceConfig", queryParams);

            if (deviceConfigResponse == null || deviceConfigResponse.code() != HttpURLConnection.HTTP_OK) {
                logMessage("@ WifiCareConfigWorker::doWork():: GET_WIFI_SCAN_CUSTOMER_DEVICE_CONFIG == null || code != 200");
                logCrashlytics(new Exception("DeviceConfigDlError3"), context);
                // Logs a synthetic exception so the failed download shows up in crash reporting
                // even though nothing was thrown.
                return Result.retry();
            }

            try {
                // The body can be read only once, so the string is kept and used for both the log
                // and the parse.
                String deviceConfigString = deviceConfigResponse.body().string();
                logMessage("WifiCareConfigWorker::doWork():: DEVICE_CONFIG -> " + deviceConfigString);
                DeviceConfig deviceConfig = gson.fromJson(deviceConfigString, DeviceConfig.class);
                // The download time is added before re-serializing, so the stored JSON holds the
                // server fields plus this timestamp.
                deviceConfig.setTimestamp(System.currentTimeMillis());
                ProbePreferences.getInstance(context).setWifiCareDeviceConfig(gson.toJson(deviceConfig));
                // Runs only after the config has been saved; a parse or save failure skips the
                // alarm but still returns success, with no retry.
                AlarmWifiCareReceiver.setAlarm(context);
            } catch (Exception e) {
                logThrowable(e);
                logCrashlytics(e, context);
            }
        } catch (Exception e) {
            logThrowable(e);
            logCrashlytics(e, context);
        }

        return Result.success();
    }

}
