/*
 * Callback with separate success and failure methods for one drive connection attempt.
 */
package com.lorberia.sdk;

public interface IDeviceConnectionCompleteHandler {
	void connectionSuccess();
	void connectionFailed();
}
