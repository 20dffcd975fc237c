/*
 * Fetches the remote scan configuration once at startup, then always moves on to IntroActivity,
 * whether the request succeeded, failed or returned something unparseable. The response's
 * JsonConfig field holds a JSON string, which Gson parses into WifiConfig. The result is stored in
 * the static TestActivity.wifiConfig, where ResultsActivity reads it.
 */
package com.bradania.wifiscan.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import com.bradania.android.sdk.Helpers.HttpClientHelper;
import com.bradania.android.sdk.util.SdkLogger;

import com.bradania.wifiscan.Model.WifiConfig;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWifiScanConfig();
    }

    private void getWifiScanConfig() {
        HttpClientHelper.getAsync("https://api.vendor.example/Users.svc/json/GetWifiScanConfig", null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SdkLogger.logException(e);
                // On a network failure the app goes straight to the intro screen and wifiConfig
                // keeps its previous value.
                runOnUiThread(()->openIntroActivity());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() != HttpURLConnection.HTTP_OK) {
                        SdkLogger.logMessage("SplashActivity::getWifiScanConfig():response.code() != 200");
                        // Throwing here sends a non-200 response through the same catch and
                        // finally path as a parse error.
                        throw new Exception("response.code() != 200");
                    }

                    String responseString = response.body().string();
                    SdkLogger.logData("SplashActivity::getWifiScanConfig response -> " + responseString, Boolean.TRUE);
                    SdkLogger.logData(new JSONObject(responseString).getString("JsonConfig"), Boolean.TRUE);

                    // JsonConfig is read with getString because its value is itself JSON text,
                    // which Gson then parses. A null result leaves the existing config untouched.
                    WifiConfig wifiConfig = new Gson().fromJson(new JSONObject(responseString).getString("JsonConfig"), WifiConfig.class);

                    if (wifiConfig != null)
                        TestActivity.wifiConfig = wifiConfig;

                } catch (Exception e) {
                    SdkLogger.logException(e);
                }finally {
                    // The finally block closes the response and navigates exactly once, on every
                    // path through onResponse.
                    response.close();
                    runOnUiThread(()->openIntroActivity());
                }
            }
        });
    }

    private void openIntroActivity() {
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
        finish();
    }
}
