/*
 * Holds one server entry read from JSON by Gson, with each field bound to a JSON key through
 * @SerializedName and @Expose and returned unchanged by its getter. When a key is absent, the
 * server id stays "default", the ping host stays empty and both URLs stay null.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerInfo {
    @SerializedName("NOID")
    @Expose
    private String serverId = "default";
    @SerializedName("DownloadURL")
    @Expose
    private String downloadUrl;
    @SerializedName("UploadURL")
    @Expose
    private String uploadUrl;
    @SerializedName("PingHostname")
    @Expose
    private String pingHostname = "";


    public String getServerId() {
        return serverId;
    }



    public String getDownloadUrl() {
        return downloadUrl;
    }



    public String getUploadUrl() {
        return uploadUrl;
    }



    public String getPingHostname() {
        return pingHostname;
    }


}
