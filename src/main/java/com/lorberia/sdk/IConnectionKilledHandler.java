/*
 * Callback set through setConnectionKilledHandler; it is given the drive whose connection ended.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.Device;

public interface IConnectionKilledHandler {
	void connectionKilled(Device device);
}
