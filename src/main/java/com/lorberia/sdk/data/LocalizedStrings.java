package com.lorberia.sdk.data;

/**
 * Texts the app supplies for the SDK's own notifications.
 */
public enum LocalizedStrings {
	LS_Backup_CompleteState,
	LS_Backup_PausedTransferState,
	LS_Backup_ErrorState,
	LS_Backup_PausingTransferState,
	LS_WiFi_ConnectLine1,
	LS_Backup_ProgressState
}
