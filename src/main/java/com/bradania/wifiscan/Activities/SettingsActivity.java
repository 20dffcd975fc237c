/*
 * Shows one switch for the Wi-Fi care scan setting, which is loaded from and saved to the server
 * through the SDK. onCreate shows the loader, checks connectivity and downloads the settings only
 * when the device is online. The download callback hides the loader and then either disables the
 * controls with a toast or sets the switch from the server value and keeps the settings. Toggling
 * the switch uploads a Settings object that carries only that flag, and only after a download has
 * succeeded. Every SDK callback moves to the UI thread before it touches views.
 */
package com.bradania.wifiscan.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.wifiscan.R;

import java.net.HttpURLConnection;

public class SettingsActivity extends DrawerActivity {

    private ConstraintLayout loaderContainer;

    private Switch wifiCareSwitch;
    /**
     * Stays null until a download succeeds, and uploadSettings uses it as its gate.
     */
    private Settings settings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        loaderContainer = findViewById(R.id.loaderContainner);
        loaderContainer.setVisibility(View.VISIBLE);

        wifiCareSwitch = findViewById(R.id.switch_wifiCare);
        // Fires for user taps and for programmatic setChecked alike.
        wifiCareSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> uploadSettings());

        // The result can arrive off the main thread, so all view work is wrapped in runOnUiThread.
        CommonUtils.checkInternetConnection(isOnline -> {
            logMessage("isOnline -> " + isOnline);

            runOnUiThread(() -> {
                updateOnlineState(isOnline);

                if (!isOnline) {
                    loaderContainer.setVisibility(View.GONE);
                    wifiCareSwitch.setEnabled(false);
                    Toast.makeText(this, R.string.wifiCare_noInternetConnection, Toast.LENGTH_SHORT).show();

                } else {
                    downloadSettings();
                }
            });
        });

        // Runs synchronously, before the connectivity callback, and hides the manual test controls
        // this screen does not use.
        setupInitialState();
    }

    private void updateOnlineState(boolean isOnline) {
    }

    private void resumeUpdates() {
    }

    private void releaseResources() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();

        releaseResources();
    }

    private void setStartTestButtonEnabled(boolean isEnabled) {
        findViewById(R.id.button_startTestManually).setEnabled(isEnabled);
    }

    private void hideTestControls() {
        findViewById(R.id.button_startTestManually).setVisibility(View.GONE);
        findViewById(R.id.textView_console).setVisibility(View.GONE);
        findViewById(R.id.copy_ImageView).setVisibility(View.GONE);
        findViewById(R.id.sdkLogs_ImageView).setVisibility(View.GONE);
    }

    private void setupInitialState() {
        hideTestControls();
    }

    private void logMessage(String msg) {
        SdkLogger.logMessage(msg);
    }

    private void downloadSettings() {
        //noinspection CodeBlock2Expr
        BradaniaSDK.WifiCare.downloadSettingsFromTheServer(this, (settings, code) -> {
            runOnUiThread(() -> {
                logMessage("SettingsActivity::downloadSettingsFromTheServer()::SETTINGS FROM THE SERVER: code -> " + code + " | " + settings);
                loaderContainer.setVisibility(View.GONE);

                if (settings == null) {
                    // A 404 gets its own message, wifiCare_wifiTestFirst, and every other failure
                    // code gets the generic cannot-get-settings message.
                    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                        logMessage(getString(R.string.wifiCare_wifiTestFirst));
                        Toast.makeText(this, R.string.wifiCare_wifiTestFirst, Toast.LENGTH_LONG).show();

                    } else {
                        logMessage(getString(R.string.wifiCare_cannotGetSettingsFromServer));
                        Toast.makeText(this, R.string.wifiCare_cannotGetSettingsFromServer, Toast.LENGTH_LONG).show();
                    }

                    // Disabling the switch keeps uploadSettings from being reached by a tap while
                    // no settings are loaded.
                    wifiCareSwitch.setEnabled(false);
                    setStartTestButtonEnabled(false);

                } else {
                    // setChecked fires the change listener, but this.settings is assigned only
                    // afterwards. That uploadSettings call therefore returns at its null check,
                    // and the server value is not sent straight back.
                    if (settings.getWifiCareScan() != null)
                        wifiCareSwitch.setChecked(settings.getWifiCareScan());

                    logMessage(settings.toString());
                    this.settings = settings;
                }
            });
        });
    }

    private void uploadSettings() {
        // No upload happens before a successful download.
        if (settings == null) return;
        loaderContainer.setVisibility(View.VISIBLE);

        // A fresh object with only the switch state set; its other fields keep their defaults.
        Settings settingsToUpload = new Settings();
        settingsToUpload.setWifiCareScan(wifiCareSwitch.isChecked());

        BradaniaSDK.WifiCare.uploadSettingsToTheServer(this, settingsToUpload, (code, msg) -> {
            SettingsActivity.this.runOnUiThread(() -> {
                logMessage("SettingsActivity::wifiCareUploadSettings:" + "code -> " + code + " | msg -> " + msg);
                loaderContainer.setVisibility(View.GONE);

                // Any code other than 200 shows the generic message with the code appended, for
                // example "…(500)". The switch is left as the user set it.
                if (code != HttpURLConnection.HTTP_OK) {
                    logMessage(getString(R.string.testActivity_somethingWentWrong));
                    Toast.makeText(this, getString(R.string.testActivity_somethingWentWrong) + "(" + code + ")", Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
