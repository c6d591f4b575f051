package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

import java.util.List;

/**
 * Outcome of a FileListTask, on the main thread.
 */
public interface IFileListTaskHandler {

	/** The fresh listing: the folder's direct children, folders included. done is true. */
	void fileListSuccessful(List<FileEntry> entries, boolean done);

	/** The listing kept from an earlier run, sent before the fresh one. isCurrent is false. */
	void fileListCachedEntries(List<FileEntry> entries, boolean isCurrent);

	/** cardError: the drive's card could not be read. */
	void fileListFailed(boolean cardError);
}
