package com.lorberia.sdk.tasks;

/**
 * Progress and outcome of a DownloadTask, on the main thread.
 */
public interface IDownloadTaskHandler {

	/** localPath is the finished file on the phone. */
	void downloadSuccess(String localPath);

	/** Also called once a cancelled download has stopped; nothing is left of the new file. */
	void downloadFailed(String localPath);

	/** Bytes of the file received so far. */
	void downloadUpdate(long bytes);
}
