/*
 * BatterySettings.getBatteryState chooses among these values.
 */
package com.lorberia.sdk.data;

/**
 * Battery level of the drive, as shown by the battery ring.
 */
public enum BatteryState {
	BS_Charging,
	BS_Charged,
	BS_High,
	BS_Medium,
	BS_Low,
	BS_Critical
}
