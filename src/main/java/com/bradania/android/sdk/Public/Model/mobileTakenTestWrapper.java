/*
 * Nests a test under the "mobileTakenTest" key, giving JSON of the form {"mobileTakenTest":
 * {...}}.
 */
package com.bradania.android.sdk.Public.Model;

import com.google.gson.annotations.SerializedName;

public class  mobileTakenTestWrapper {

    @SerializedName("mobileTakenTest")
    public mobileTakenTest mobileTakenTest;

    public mobileTakenTestWrapper( mobileTakenTest test) {
        this.mobileTakenTest = test;
    }
}
