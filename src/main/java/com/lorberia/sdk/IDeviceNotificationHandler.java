/*
 * Receives drive lists from IConnectivityProxy while it is registered there with
 * addDeviceListHandler.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.SmartDeviceList;

public interface IDeviceNotificationHandler {
	/** Called on the main thread; hasChanged() is true while a scan changes the list, false for the stable list. */
	void deviceListChanged(SmartDeviceList list);
}
