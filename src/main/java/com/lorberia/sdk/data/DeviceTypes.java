package com.lorberia.sdk.data;

/**
 * Drive models.
 */
public enum DeviceTypes {
	DT_WFD_V1,
	DT_WFD_V2,
	DT_WMD
}
