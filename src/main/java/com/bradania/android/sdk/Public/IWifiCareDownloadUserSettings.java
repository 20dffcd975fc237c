/*
 * Single callback, called once per download; check the code before using settings.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.Public.Model.WifiCare.Settings;

/**
 * Receives the downloaded Wi-Fi care settings with 200, or null with the failure code.
 */
public interface IWifiCareDownloadUserSettings {
    void wifiCareDownloadSettings(Settings settings, int code);
}
