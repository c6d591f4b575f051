package com.lorberia.sdk.settings;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;

/**
 * Receives each result of the periodic status poll started by Device.beginDeviceMonitoring.
 */
public interface IDeviceMonitorHandler {

	/**
	 * settings is null when the poll got no answer. May be called on a worker thread.
	 */
	void deviceStateChanged(Device device, ISettingsManager settings);
}
