package com.valtalix.connect.data.type;

/** indicates whether we connected in AP mode or Home Network Mode */
public enum ConnectDeviceConnectionMode {
	AP,
	HOME_NETWORK,
	
	/**
	 * indicates we brought up a UI for the device, but we don't know how we connected to it yet
	 */
	DEFAULT,
	
	/**
	 * Separate from DEFAULT, which marks a device UI shown before the mode is known.
	 */
	UNKNOWN 
}
