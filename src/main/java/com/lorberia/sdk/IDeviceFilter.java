/*
 * Predicate that decides for each Device whether it is allowed; true keeps it.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.Device;

public interface IDeviceFilter {
	boolean allowDevice(Device device);
}
