/*
 * Callbacks telling whether a copy task copied its entry, and on failure whether the card was at
 * fault.
 */
package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

/**
 * Outcome of a CopyTask, on the main thread; item is the instance given to the task.
 */
public interface ICopyTaskHandler {

	void copySuccessful(FileEntry item);

	/** cardError: the card is read-only, full or missing. */
	void copyFailed(boolean cardError, FileEntry item);
}
