package com.lorberia.sdk.data;

import org.json.JSONObject;

/**
 * What the drive's firmware supports, from the "features" object of the settings snapshot.
 */
public class DeviceFeatures {

	private boolean _security 			= false;
	private boolean _exFat 				= false;
	private boolean _settingsRestart 	= false;
	private int _fwUpdateVersion 		= 0;

	/**
	 * Reads "security", "exfat", "settingsRestart" and "fwUpdateVersion"; missing fields leave
	 * the defaults.
	 */
	public DeviceFeatures(JSONObject json) {
		if(json == null)
			return;

		_security = json.optBoolean("security", false);
		_exFat = json.optBoolean("exfat", false);
		_settingsRestart = json.optBoolean("settingsRestart", false);
		_fwUpdateVersion = json.optInt("fwUpdateVersion", 0);
	}

	/**
	 * The drive supports password security.
	 */
	public boolean hasSecurity() {
		return _security;
	}

	/**
	 * The drive's card must be exFAT (otherwise FAT32).
	 */
	public boolean hasExFat() {
		return _exFat;
	}

	/**
	 * The drive restarts by itself after a settings change.
	 */
	public boolean hasSettingsRestart() {
		return _settingsRestart;
	}

	public int getFWUpdateVersion() {
		return _fwUpdateVersion;
	}
}
