/*
 * Gson model whose GenerateWifiScanCodeResult key holds an object with a WifiScanCode string;
 * @SerializedName binds those JSON keys to the fields, and @Expose marks them for Gson set to
 * include only exposed fields.
 */
package com.bradania.wifiscan.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeneratedCode {

    @SerializedName("GenerateWifiScanCodeResult")
    @Expose
    private GenerateWifiScanCodeResult generateWifiScanCodeResult;

    public GenerateWifiScanCodeResult getGenerateWifiScanCodeResult() {
        return generateWifiScanCodeResult;
    }

    public void setGenerateWifiScanCodeResult(GenerateWifiScanCodeResult generateWifiScanCodeResult) {
        this.generateWifiScanCodeResult = generateWifiScanCodeResult;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing GeneratedCode; its getter
     * returns null when the key was not set.
     */
    public class GenerateWifiScanCodeResult {

        @SerializedName("WifiScanCode")
        @Expose
        private String wifiScanCode;

        public String getWifiScanCode() {
            return wifiScanCode;
        }

        public void setWifiScanCode(String wifiScanCode) {
            this.wifiScanCode = wifiScanCode;
        }

    }
}
