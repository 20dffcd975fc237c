/*
 * Gson model holding the client IP address read from the 'ip' JSON key.
 */
package com.bradania.android.sdk.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClientInfo {

	@SerializedName(value="ip")
	@Expose
	private String ip;

	public String getIp() {
		return ip;
	}

}
