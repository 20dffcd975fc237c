/*
 * Gson model of the server configuration: a 'targets' list of TargetInfo and a 'client'
 * ClientInfo, each null when its key is absent.
 */
package com.bradania.android.sdk.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerConfig {

	@SerializedName(value="targets")
	@Expose
	private List<TargetInfo> targets = null;

	@SerializedName(value="client")
	@Expose
	private ClientInfo client;

	public List<TargetInfo> getTargets() {
		return targets;
	}

	public ClientInfo getClient() {
		return client;
	}

}
