/*
 * A minimal view of a drive's hardware that gives only its device name.
 */
package com.lorberia.sdk;

public interface IHardwareManager {
	/** The drive's "host:port", the device name of its FileEntries. */
	String getDeviceName();
}
