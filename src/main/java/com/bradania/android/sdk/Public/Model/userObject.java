package com.bradania.android.sdk.Public.Model;

import com.google.gson.annotations.SerializedName;

public class userObject {

    @SerializedName("Id")
    public Integer Id;

    @SerializedName("Location")
    public Location Location;

    @SerializedName("Client")
    public Client Client;

    /**
     * The description argument is stored as Id. It has the same shape as mobileTakenTest.User.
     */
    public userObject(Integer description, Client client, Location location) {
        this.Id = description;
        this.Client = client;
        this.Location = location;
    }
}
