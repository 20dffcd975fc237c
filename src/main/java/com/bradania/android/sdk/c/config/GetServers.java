/*
 * Gson model of the getServers settings block: a URL plus the app package names allowed to use it.
 * getUrlForApp gives out the URL only when the running app is listed.
 */
package com.bradania.android.sdk.c.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetServers {

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    /**
     * Returns false for a null or empty list; an entry must equal the package name exactly, and
     * null entries are skipped.
     */
    private boolean isAppListed(Context c) {
        if (getAppIds() != null && !getAppIds().isEmpty()) {
            String packageName = c.getApplicationContext().getPackageName();
            for (String appId : getAppIds()) {
                if (appId != null && appId.contentEquals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getUrlForApp(Context context) {
        return isAppListed(context) ? url : null;
    }

    @Override
    public String toString() {
        return "GetServers{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }

    public List<String> getAppIds() {
        return appIds;
    }
}
