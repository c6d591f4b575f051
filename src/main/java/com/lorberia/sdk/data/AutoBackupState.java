/*
 * Values of the auto backup state machine; pausing comes in three forms: ABS_Paused, ABS_SDKPaused
 * and ABS_BatteryPaused.
 */
package com.lorberia.sdk.data;

/**
 * States of the auto backup of the phone gallery to the drive.
 */
public enum AutoBackupState {
	ABS_Disabled,
	ABS_Stopped,
	ABS_Stopping,
	ABS_Waiting,
	ABS_Prepare,
	ABS_Running,
	ABS_Pausing,
	ABS_Paused,
	ABS_SDKPaused,
	ABS_BatteryPaused,
	ABS_Finishing,
	ABS_Complete,
	ABS_Error,
	ABS_NoSpace,
	ABS_NoSpaceAndroid
}
