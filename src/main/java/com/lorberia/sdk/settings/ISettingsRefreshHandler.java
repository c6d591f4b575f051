/*
 * Callback contract for a settings refresh: success hands over the device and its
 * ISettingsManager, and failure gives one of two error codes.
 */
package com.lorberia.sdk.settings;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;

/**
 * Result of Device.refreshDeviceSettings.
 */
public interface ISettingsRefreshHandler {

	enum SettingsRefreshErrors {
		SRE_NotConnected,
		SRE_Failed
	}

	void settingsRefreshed(Device device, ISettingsManager settings);

	void settingsRefreshError(Device device, SettingsRefreshErrors code);
}
