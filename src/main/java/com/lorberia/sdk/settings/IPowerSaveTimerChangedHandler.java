package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * Result of Device.changePowerSaveTimeout.
 */
public interface IPowerSaveTimerChangedHandler {

	enum PowerSaveTimerChangedErrors {
		PSTE_NotConnected,
		PSTE_InvalidValue,
		PSTE_Failed
	}

	/**
	 * newValue is the timeout in minutes.
	 */
	void powerSaveTimerChanged(Device device, int newValue);

	void powerSaveTimerChangeError(Device device, PowerSaveTimerChangedErrors code);
}
