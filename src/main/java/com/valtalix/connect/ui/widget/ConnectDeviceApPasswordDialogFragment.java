/*
 * Password dialog variant for AP connection mode, which supplies the format check and the mode
 * constant to the shared base class. When a home network was given, the check follows that
 * network's security (WEP or otherwise); without one, it uses the AP password rule.
 */
package com.valtalix.connect.ui.widget;

import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.valtalix.connect.util.WearableSDKHelper;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.WiFiSecurityModel;

public class ConnectDeviceApPasswordDialogFragment extends
		AbstractConnectDevicePasswordDialogFragment {

	/**
	 * Stores the network in the base class field so isValidPasswordFormat validates against that
	 * network's security model.
	 */
	public static final ConnectDeviceApPasswordDialogFragment newInstance(
			HomeNetworkInfo homeNetwork) {
		final ConnectDeviceApPasswordDialogFragment retval = new ConnectDeviceApPasswordDialogFragment();
		retval.mHomeNetwork = homeNetwork;
		return retval;
	}

	/**
	 * Leaves the home network unset, so validation falls through to the AP password format rule.
	 */
	public static final ConnectDeviceApPasswordDialogFragment newInstance() {
		final ConnectDeviceApPasswordDialogFragment retval = new ConnectDeviceApPasswordDialogFragment();
		return retval;
	}

	@Override
	protected boolean isValidPasswordFormat(String password) {
		// Any security mode other than WEP is validated with the WPA rule.
		if( mHomeNetwork != null )
		{
	        // if the security mode is WEP, use WEP validator
		    if( mHomeNetwork.getSecurity() == WiFiSecurityModel.WFS_WEP )
		        return SecurityModel.validateWEPPassword(password);
            else
			    return SecurityModel.validateWPAPassword(password);
		}

		return WearableSDKHelper.validateApPasswordFormat(password);
	}

	@Override
	protected ConnectDeviceConnectionMode getConnectionMode() {
		return ConnectDeviceConnectionMode.AP;
	}

}
