package com.lorberia.sdk.data;

import com.lorberia.sdk.impl.Log;

import org.json.JSONObject;

/**
 * A Wi-Fi network the drive can join, saved on the drive or seen by its scan. Two networks are
 * equal when their names are.
 */
public class HomeNetworkInfo {

	private String _name 					= "";
	private int _level 						= -1;
	private WiFiSecurityModel _security 	= WiFiSecurityModel.WFS_None;

	/**
	 * level is in dBm, -1 when unknown. The SSID bytes and the flag are not used.
	 */
	public HomeNetworkInfo(String name, byte[] ssidBytes, int level, boolean b, WiFiSecurityModel security) {
		_name = (name == null) ? "" : name;
		_level = level;
		_security = (security == null) ? WiFiSecurityModel.WFS_None : security;
	}

	/**
	 * Reads a network entry of the drive: "name", "security" (a WiFiSecurityModel name) and
	 * "level"; a missing level is unknown and a missing or unknown security is open.
	 */
	public HomeNetworkInfo(JSONObject json) {
		if(json == null)
			return;

		_name = json.isNull("name") ? "" : json.optString("name", "");
		_level = json.optInt("level", -1);

		String security = json.isNull("security") ? "" : json.optString("security", "");
		if(security.length() > 0) {
			try {
				_security = WiFiSecurityModel.valueOf(security);
			}
			catch(IllegalArgumentException e) {
				Log.e("WearableSDK", "Unknown network security " + security);
			}
		}
	}

	public String getName() {
		return _name;
	}

	public WiFiSecurityModel getSecurity() {
		return _security;
	}

	/**
	 * Unknown for level -1, else high above -60 dBm, medium above -75, low below.
	 */
	public HomeNetworkSignalStrength getSignalStrength() {
		if(_level == -1)
			return HomeNetworkSignalStrength.HNS_Unknown;
		if(_level > -60)
			return HomeNetworkSignalStrength.HNS_High;
		if(_level > -75)
			return HomeNetworkSignalStrength.HNS_Medium;
		return HomeNetworkSignalStrength.HNS_Low;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(!(o instanceof HomeNetworkInfo))
			return false;
		return _name.equals(((HomeNetworkInfo) o)._name);
	}

	@Override
	public int hashCode() {
		return _name.hashCode();
	}

	@Override
	public String toString() {
		return _name;
	}
}
