package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;

/**
 * Result of Device.addHomeNetwork / addHiddenHomeNetwork.
 */
public interface IHomeNetworkAddHandler {

	enum HomeNetworkAddErrors {
		HNAE_NotConnected,
		HNAE_InvalidNetwork,
		HNAE_BadPassword,
		HNAE_Failed
	}

	/**
	 * network is the saved network, to pass to Device.connectToHomeNetwork.
	 */
	void homeNetworkAdded(Device device, HomeNetworkInfo network);

	void homeNetworkAddError(Device device, HomeNetworkAddErrors code);
}
