/*
 * Callbacks for an upload: byte progress, then success, a disk-full failure or another failure
 * flagged by cardError.
 */
package com.lorberia.sdk.tasks;

/**
 * Progress and outcome of an UploadTask, on the main thread. path is the phone file that was
 * uploaded.
 */
public interface IUploadTaskHandler {

	void uploadSuccess(String path);

	/** cardError: the card is read-only or missing. Also called once a cancelled upload has stopped. */
	void uploadFailed(boolean cardError, String path);

	/** The drive has no room for the file. */
	void uploadFailedDiskFull(String path);

	/** Bytes of the file sent so far. */
	void uploadUpdate(long totalBytesSent);
}
