package com.lorberia.sdk.tasks;

/**
 * Outcome of a FirmwareUpdateTask; called on the main thread.
 */
public interface IFirmwareTaskHandler {

	/**
	 * The drive has the image; it installs it when it restarts.
	 */
	void firmwareUpdateSuccess();

	/**
	 * cardIssue: the drive's card is missing or read-only.
	 */
	void firmwareUpdateFailed(boolean cardIssue);

	/**
	 * bytes sent so far of totalBytes.
	 */
	void firmwareUpdateProgress(long bytes, long totalBytes);

	/**
	 * The image does not fit on the drive's card.
	 */
	void firmwareUpdateDiskFull();
}
