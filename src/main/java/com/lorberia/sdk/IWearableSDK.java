/*
 * Holds the current Device and hands out the connectivity proxy, which reaches drives, and the
 * local file manager; one handler can be set for killed connections.
 */
package com.lorberia.sdk;

import android.app.Application;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.LocalizedStrings;

/**
 * The SDK's entry point: the current drive, the phone's connection to drives and the phone's own files.
 */
public interface IWearableSDK {
	void init(Application app, int flags);
	Device getCurrentDevice();
	/** null leaves the current drive: its monitoring and backup stop. */
	void setCurrentDevice(Device device);
	IConnectivityProxy getConnectivityProxy();
	ILocalFileManager getLocalFileManager();
	void setConnectionKilledHandler(IConnectionKilledHandler handler);
	/** Texts for the SDK's own notifications. */
	void setLocalizedString(LocalizedStrings key, String text);
}
