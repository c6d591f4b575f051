package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * Result of Device.enableHomeNetworkMode.
 */
public interface IHomeNetworkChangedHandler {

	enum HomeNetworkChangedErrors {
		HNCHE_NotConnected,
		HNCHE_Failed
	}

	/**
	 * enabled is the drive's home-network mode after the change.
	 */
	void homeNetworkChanged(Device device, boolean enabled);

	void homeNetworkChangeError(Device device, HomeNetworkChangedErrors code);
}
