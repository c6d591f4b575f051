package com.lorberia.sdk.data;

import org.json.JSONObject;

/**
 * The home network the drive has joined, from the "homeNetworkStatus" object of the settings
 * snapshot.
 */
public class HomeNetworkStatus {

	private String _ssid 	= "";
	private String _ip 		= "";

	/**
	 * Reads "ssid" and "ip"; a missing field reads as an empty string.
	 */
	public HomeNetworkStatus(JSONObject json) {
		if(json == null)
			return;

		_ssid = optString(json, "ssid");
		_ip = optString(json, "ip");
	}

	/**
	 * Name of the home network.
	 */
	public String getSSID() {
		return _ssid;
	}

	/**
	 * The drive's address on the home network.
	 */
	public String getIP() {
		return _ip;
	}

	private static String optString(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key, "");
	}
}
