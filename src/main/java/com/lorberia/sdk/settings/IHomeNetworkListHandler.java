package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;

import java.util.List;

/**
 * Result of Device.requestHomeNetworkList; called on the main thread.
 */
public interface IHomeNetworkListHandler {

	enum HomeNetworkListErrors {
		HNLE_NotConnected,
		HNLE_Failed
	}

	/**
	 * The networks saved on the drive, in a list the handler may keep and change.
	 */
	void homeNetworkListResults(Device device, List<HomeNetworkInfo> networks);

	void homeNetworkListError(Device device, HomeNetworkListErrors code);
}
