package com.lorberia.sdk.data;

/**
 * Signal strength of a home network, from its level in dBm.
 */
public enum HomeNetworkSignalStrength {
	HNS_Unknown,
	HNS_Low,
	HNS_Medium,
	HNS_High
}
