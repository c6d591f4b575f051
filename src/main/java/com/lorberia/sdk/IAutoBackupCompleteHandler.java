/*
 * Callback that reports whether one auto-backup request succeeded.
 */
package com.lorberia.sdk;

public interface IAutoBackupCompleteHandler {
	void autoBackupOperationComplete(boolean success);
}
