/*
 * Callback contract for an SSID change: SSIDChanged carries the new name and whether a restart is
 * needed, SSIDChangeError a failure code, and the validation enum grades a proposed name.
 */
package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * Result of Device.changeSSID, and the results of Device.validateSSID.
 */
public interface ISSIDChangedHandler {

	/**
	 * WDS_SSID_TooLong: more than 32 bytes in UTF-8.
	 */
	enum SSIDValidationResults {
		WDS_SSID_Okay,
		WDS_SSID_Empty,
		WDS_SSID_TooLong,
		WDS_SSID_InvalidCharacters
	}

	enum SSIDChangedErrors {
		SCE_NotConnected,
		SCE_InvalidSSID,
		SCE_BadPassword,
		SCE_Failed
	}

	void SSIDChanged(Device device, String newSSID, boolean needsRestart);

	void SSIDChangeError(Device device, SSIDChangedErrors code);
}
