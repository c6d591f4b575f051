/*
 * Listener for auto-backup changes: the manager's overall state, item counts, and progress of the
 * item at a given path.
 */
package com.lorberia.sdk;

public interface IAutoBackupStateChangedHandler {
	void autoBackupStateUpdated(IAutoBackupManager manager);
	void autoBackupProgressChanged(int completedItems, int totalItems);
	void autoBackupDetailedProgressChanged(String itemPath, float progress, long total);
}
