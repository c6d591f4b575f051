/*
 * Holds one discovery pass's devices and its changed flag. The constructor copies the given list,
 * so later edits to the caller's list do not show here. Each getDeviceResults call builds a new
 * list.
 */
package com.lorberia.sdk.data;

import com.lorberia.sdk.IDeviceFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The drives one discovery pass found.
 */
public class SmartDeviceList {

	private final List<Device> devices;
	private final boolean changed;

	public SmartDeviceList(List<Device> devices, boolean changed) {
		// A null list throws here, because the copy constructor reads it.
		this.devices = new ArrayList<Device>(devices);
		this.changed = changed;
	}

	/** true while a scan is changing the list; false for the stable list at the end of a scan. */
	public boolean hasChanged() {
		return changed;
	}

	public List<Device> getDeviceResults(boolean b, IDeviceFilter filter) {
		List<Device> result = new ArrayList<Device>();
		for (Device device : devices) {
			// A null filter passes every device. Otherwise the result keeps only allowed devices,
			// in scan order.
			if (filter == null || filter.allowDevice(device)) {
				result.add(device);
			}
		}
		return result;
	}
}
