/*
 * Gson fills status from the reply's capitalized Status key and ignores every other key, and there
 * is no setter.
 */
package com.bradania.wifiscan.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseStatus {

    /**
     * Null when the reply has no Status key.
     */
    @SerializedName("Status")
    @Expose
    private Integer status;

    public Integer getStatus() {
        return status;
    }
}
