/*
 * Connecting takes two steps. selectDevice names the drive and its access-point password, then
 * connect joins it, and the outcome reaches the handlers added through addHandler. Drive lists go
 * to IDeviceNotificationHandler listeners. revertWifi is the only call here that leaves a drive's
 * network.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.Device;

/**
 * Finds drives and moves the phone's Wi-Fi onto a drive's access point and back.
 */
public interface IConnectivityProxy {
	void addHandler(IConnectionNotificationHandler handler);
	void removeHandler(IConnectionNotificationHandler handler);
	/** Discovery runs while at least one handler is registered. */
	void addDeviceListHandler(IDeviceNotificationHandler handler);
	void removeDeviceListHandler(IDeviceNotificationHandler handler);
	/** The phone is on some drive's access point. */
	boolean isConnectedToDevice();
	/** The phone is on the access point of the drive with this MAC. */
	boolean isConnectedToDevice(String mac);
	/** A null password uses the drive's cached access-point password. */
	void selectDevice(Device device, String password);
	/** Joins the selected drive's access point; the result comes through connectionStatusChanged. */
	void connect(boolean b);
	boolean revertWifi();
	void disableCurrentDeviceNetwork();
}
