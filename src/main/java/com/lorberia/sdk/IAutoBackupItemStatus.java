/*
 * The state of one auto-backup item, as delivered for getCurrentItemStatus.
 */
package com.lorberia.sdk;

public interface IAutoBackupItemStatus {
	/** The phone file's path. */
	String getSource();
	boolean isCompleted();
	boolean isInProgress();
}
