/*
 * Callbacks telling whether a delete task removed its entry, passing that same entry back.
 */
package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

/**
 * Outcome of a DeleteTask, on the main thread; entry is the instance given to the task.
 */
public interface IDeleteTaskHandler {

	void deleteSuccessful(FileEntry entry);

	void deleteFailed(boolean cardIssue, FileEntry entry);
}
