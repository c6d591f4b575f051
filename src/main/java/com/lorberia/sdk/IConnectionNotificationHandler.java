/*
 * Registered with IConnectivityProxy.addHandler; receives the connection state with timeout and
 * authentication-error flags.
 */
package com.lorberia.sdk;

public interface IConnectionNotificationHandler {
	void connectionStatusChanged(boolean isConnectedToDevice, boolean isTimeout, boolean isAuthError);
}
