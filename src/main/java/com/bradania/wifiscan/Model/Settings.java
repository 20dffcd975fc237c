/*
 * Gson model with one flag bound to the displayViewResultForUser key; the field starts as false
 * and keeps that value when it is never set.
 */
package com.bradania.wifiscan.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Settings {

    @SerializedName("displayViewResultForUser")
    @Expose
    boolean displayViewResultForUser = false;

    public boolean isDisplayViewResultForUser() {
        return displayViewResultForUser;
    }

    public void setDisplayViewResultForUser(boolean displayViewResultForUser) {
        this.displayViewResultForUser = displayViewResultForUser;
    }
}
