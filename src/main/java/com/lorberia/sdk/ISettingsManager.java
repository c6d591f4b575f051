/*
 * Read-only getters cover power, storage cards by index, feature flags, home-network mode and
 * status, and the last stored error. They also give identity and configuration (MAC, model, SSID,
 * security, version code and name), USB mode and the number of connected clients. ContactManager
 * reads only getCard(0) and requires its status to be CS_Mounted before it handles contacts.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.BatterySettings;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.data.HomeNetworkStatus;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.StoredError;

/**
 * A snapshot of a drive's status and configuration, as the drive last reported it.
 */
public interface ISettingsManager {
	BatterySettings getBattery();
	int getNumberOfCards();
	/** null when there is no such card. */
	CardInfo getCard(int index);
	DeviceFeatures getFeatures();
	boolean getHomeNetworkMode();
	HomeNetworkStatus getHomeNetworkStatus();
	StoredError getLastError();
	String getMACAddress();
	DeviceTypes getModel();
	String getSSID();
	SecurityModel getSecurity();
	/** Power-save timeout in minutes; 0 is none. */
	int getTimeout();
	boolean getUSBMode();
	int getVersionCode();
	String getVersionName();
	int getConnectedClients();
}
