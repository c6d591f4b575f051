/*
 * Home-network variant of the password dialog. It checks the password against the format rules for
 * the SDK's current device and reports HOME_NETWORK as its mode.
 */
package com.valtalix.connect.ui.widget;

import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.valtalix.connect.util.WearableSDKHelper;
import com.lorberia.sdk.impl.WearableSDK;

public class ConnectDeviceHomeNetworkPasswordDialogFragment extends AbstractConnectDevicePasswordDialogFragment {

	public static final ConnectDeviceHomeNetworkPasswordDialogFragment newInstance() {
		final ConnectDeviceHomeNetworkPasswordDialogFragment retval = new ConnectDeviceHomeNetworkPasswordDialogFragment();
		return retval;
	}

	@Override
	protected boolean isValidPasswordFormat(String password) {
		// The device comes from the WearableSDK singleton rather than from a field, so the SDK
		// instance must exist when this runs.
		return WearableSDKHelper.validateHomeNetworkPasswordFormat( WearableSDK.getInstance().getCurrentDevice(), password);
	}

	@Override
	protected ConnectDeviceConnectionMode getConnectionMode() {
		return ConnectDeviceConnectionMode.HOME_NETWORK;
	}

}
