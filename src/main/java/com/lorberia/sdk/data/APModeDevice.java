/*
 * Holds the SSID, BSSID, signal level and security of an access point, all fixed at construction;
 * Device builds a drive from it, taking the drive's name from the SSID and its MAC from the BSSID.
 */
package com.lorberia.sdk.data;

/**
 * A drive's own Wi-Fi access point, as the phone sees it.
 */
public class APModeDevice {

	private final String ssid;
	private final String bssid;
	private final int level;
	private final WiFiSecurityModel security;

	public APModeDevice(String ssid, String bssid, int level, WiFiSecurityModel security) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.level = level;
		this.security = security;
	}

	public String getSSID() {
		return ssid;
	}

	public String getBSSID() {
		return bssid;
	}

	/** Signal strength in dBm. */
	public int getLevel() {
		return level;
	}

	public WiFiSecurityModel getSecurity() {
		return security;
	}
}
