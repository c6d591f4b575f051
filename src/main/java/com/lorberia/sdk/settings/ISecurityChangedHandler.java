/*
 * Callback contract for switching security on or off: securityChanged reports success and whether
 * a restart is needed, securityChangeError gives a failure code, and the password enum grades a
 * candidate password.
 */
package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * Result of Device.enableAllSecurity / disableAllSecurity, and the results of
 * Device.validateSecurityPassword.
 */
public interface ISecurityChangedHandler {

	enum SecurityPasswordValidationResults {
		WDS_PW_Okay,
		WDS_PW_TooShort,
		WDS_PW_TooLong,
		WDS_PW_InvalidCharacters
	}

	enum SecurityChangedErrors {
		SECE_NotConnected,
		SECE_InvalidPassword,
		SECE_BadPassword,
		SECE_Failed
	}

	void securityChanged(Device device, boolean needsRestart);

	void securityChangeError(Device device, SecurityChangedErrors code);
}
