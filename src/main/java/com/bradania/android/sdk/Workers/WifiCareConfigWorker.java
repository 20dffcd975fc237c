package com.bradania.android.sdk.Workers;

import static com.bradania.android.sdk.profile.SdkProfile.getProfile;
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

import e.b0;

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
                return Result.c();
            }

            logMessage("WifiCareConfigWorker::START");

            if (!isWifiConnected(context)) {
                logMessage("@ WifiCareConfigWorker:: no connection!");
                return Result.b();
            }

            Gson gson = new Gson();

            HashMap<String, String> wifiDeviceConfig = new HashMap<>();
            wifiDeviceConfig.put("customerDeviceID", CommonUtils.getUniqueId(context));
            b0 deviceConfigResponse = HttpClientHelper.getSync("https://wifiscan.vendorapi.example/Customer/GetWifiScanCustomerDeviceConfig", wifiDeviceConfig);

            if (deviceConfigResponse == null || deviceConfigResponse.n() != 200) {
                logMessage("@ WifiCareConfigWorker::doWork():: GET_WIFI_SCAN_CUSTOMER_DEVICE_CONFIG == null || code != 200");
                logCrashlytics(new Exception("DeviceConfigDlError3"), context);
                return Result.b();
            }

            try {
                String deviceConfigString = deviceConfigResponse.a().C();
                logMessage("WifiCareConfigWorker::doWork():: DEVICE_CONFIG -> " + deviceConfigString);
                DeviceConfig deviceConfig = gson.fromJson(deviceConfigString, DeviceConfig.class);
                deviceConfig.setTimestamp(System.currentTimeMillis());
                // persist the raw config
                ProbePreferences.getInstance(context).setWifiCareDeviceConfig(deviceConfigString);
                AlarmWifiCareReceiver.setAlarm(context);
            } catch (Exception e) {
                logThrowable(e);
                logCrashlytics(e, context);
            }
        } catch (Exception e) {
            logThrowable(e);
            logCrashlytics(e, context);
        }

        return Result.c();
    }

}
