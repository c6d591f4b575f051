/*
 * A plain three-value enum with no fields or methods.
 */
package com.lorberia.sdk.data;

/**
 * Wi-Fi security of an access point or home network.
 */
public enum WiFiSecurityModel {
	WFS_None,
	WFS_WEP,
	WFS_WPA2
}
