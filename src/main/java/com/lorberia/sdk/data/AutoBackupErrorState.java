/*
 * Error reasons for the auto backup; ABES_None stands for no error, and the ABES_Transfer values
 * name failures of the transfer.
 */
package com.lorberia.sdk.data;

/**
 * Why the auto backup is in ABS_Error.
 */
public enum AutoBackupErrorState {
	ABES_None,
	ABES_NoDevice,
	ABES_NoCard,
	ABES_NoTargetPath,
	ABES_TargetPathReadError,
	ABES_DeviceStateChanged,
	ABES_TransferError,
	ABES_TransferNoCard,
	ABES_TransferWrongCard,
	ABES_TransferCardNotMounted,
	ABES_TransferCardReadOnly,
	ABES_TransferCardNoSpace
}
