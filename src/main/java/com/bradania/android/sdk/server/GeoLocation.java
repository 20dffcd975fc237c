/*
 * Gson model reading a target's country and city from same-named JSON keys; either stays null when
 * absent.
 */
package com.bradania.android.sdk.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeoLocation {

	@SerializedName(value="country")
	@Expose
	private String country;

	@SerializedName(value="city")
	@Expose
	private String city;

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}
	
}
