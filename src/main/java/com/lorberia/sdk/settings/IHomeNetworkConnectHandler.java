package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * Result of Device.connectToHomeNetwork.
 */
public interface IHomeNetworkConnectHandler {

	enum HomeNetworkConnectErrors {
		HNCOE_NotConnected,
		HNCOE_NotSaved,
		HNCOE_Failed
	}

	void homeNetworkConnected(Device device);

	void homeNetworkConnectError(Device device, HomeNetworkConnectErrors code);
}
