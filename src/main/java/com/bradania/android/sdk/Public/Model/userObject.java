/*
 * Gson model of a user with an id, a Client and a Location; its JSON keys Id, Location and Client
 * match the field names of mobileTakenTest.User.
 */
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
     * The same shape as mobileTakenTest.User.
     */
    public userObject(Integer userId, Client client, Location location) {
        this.Id = userId;
        this.Client = client;
        this.Location = location;
    }
}
