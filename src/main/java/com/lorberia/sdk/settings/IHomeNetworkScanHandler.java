package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;

import java.util.List;

/**
 * Repeated results of Device.beginHomeNetworkScan until endHomeNetworkScan; called on the main
 * thread.
 */
public interface IHomeNetworkScanHandler {

	enum HomeNetworkScanErrors {
		HNSE_NotConnected,
		HNSE_Failed
	}

	/**
	 * The networks the drive sees; may be empty.
	 */
	void homeNetworkScanResults(Device device, List<HomeNetworkInfo> networks);

	void homeNetworkScanError(Device device, HomeNetworkScanErrors code);
}
