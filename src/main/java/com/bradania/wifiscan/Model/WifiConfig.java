/*
 * Gson model of a configuration object: each private field is bound to the JSON key named in its
 * @SerializedName and is exposed through plain getters and setters. Nested data goes into a
 * Settings object and into the inner View class, which is this class's own type and not an Android
 * view. Any field whose key is never set stays null.
 */
package com.bradania.wifiscan.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WifiConfig {

    @SerializedName("clientId")
    @Expose
    private Integer clientId;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("country")
    @Expose
    private String country;
    @SerializedName("countryCode")
    @Expose
    private String countryCode;
    /**
     * Deserialized into Settings, whose flag stays false when this object is present but lacks
     * that key.
     */
    @SerializedName("settings")
    @Expose
    private Settings settings;
    @SerializedName("downloadUrl")
    @Expose
    private String downloadUrl;
    @SerializedName("uploadUrl")
    @Expose
    private String uploadUrl;
    @SerializedName("view")
    @Expose
    private View view;


    public String getCity() {
        return city;
    }
    public Integer getClientId() {
        return clientId;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public Settings getSettings() {
        return settings;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public View getView() {
        return view;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing WifiConfig; it carries only
     * logoIntroUrl, which is null when the key is not set.
     */
    public class View {

        @SerializedName("logoIntroUrl")
        @Expose
        private String logoIntroUrl;

        public String getLogoIntroUrl() {
            return logoIntroUrl;
        }

        public void setLogoIntroUrl(String logoIntroUrl) {
            this.logoIntroUrl = logoIntroUrl;
        }

    }
}
