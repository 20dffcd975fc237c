/*
 * Holds a client's Id for Gson serialization; the only constructor fixes LicenseId at 267.
 */
package com.bradania.android.sdk.Public.Model;

import com.google.gson.annotations.SerializedName;

public class Client {

    @SerializedName("Id")
    public int Id;

    @SerializedName("LicenseId")
    public int LicenseId;

    public Client(int id) {
        Id = id;
        LicenseId = 267;
    }
}
