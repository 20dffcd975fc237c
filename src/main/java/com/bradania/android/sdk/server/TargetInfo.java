/*
 * Gson model pairing a target URL with its GeoLocation; both come only from JSON, with no setters.
 */
package com.bradania.android.sdk.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TargetInfo {
	
	@SerializedName(value="url")
	@Expose
	private String url;
	
	@SerializedName(value="location")
	@Expose
	private GeoLocation location;

	public String getUrl() {
		return url;
	}

	public GeoLocation getLocation() {
		return location;
	}
	
}
