package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;

/**
 * Result of Device.removeHomeNetwork.
 */
public interface IHomeNetworkRemoveHandler {

	enum HomeNetworkRemoveErrors {
		HNRE_NotConnected,
		HNRE_NotSaved,
		HNRE_Failed
	}

	void homeNetworkRemoved(Device device, HomeNetworkInfo network);

	void homeNetworkRemoveError(Device device, HomeNetworkRemoveErrors code);
}
