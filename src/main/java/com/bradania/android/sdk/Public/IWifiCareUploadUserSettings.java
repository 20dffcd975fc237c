/*
 * Single callback, called once with the outcome of a settings upload.
 */
package com.bradania.android.sdk.Public;

/**
 * Receives the HTTP code (or a local failure code) and the message of a settings upload.
 */
public interface IWifiCareUploadUserSettings {
    void wifiCareUploadSettings(int code, String message);
}
