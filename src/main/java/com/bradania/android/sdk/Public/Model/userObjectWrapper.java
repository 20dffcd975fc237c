/*
 * Nests a userObject under the "userObject" key for Gson serialization.
 */
package com.bradania.android.sdk.Public.Model;

import com.google.gson.annotations.SerializedName;

public class userObjectWrapper {

    @SerializedName("userObject")
    public userObject userObject;

    public userObjectWrapper(userObject user) {
        this.userObject = user;
    }
}
