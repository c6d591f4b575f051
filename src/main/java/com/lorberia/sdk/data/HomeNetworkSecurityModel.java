package com.lorberia.sdk.data;

/**
 * Password protection of the drive when reached over the home network.
 */
public enum HomeNetworkSecurityModel {
	SLS_None,
	SLS_All
}
