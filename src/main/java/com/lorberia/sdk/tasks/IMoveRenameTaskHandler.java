/*
 * Callbacks for a move or rename; isMove echoes the task's mode, so one handler can serve both
 * kinds of request.
 */
package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

/**
 * Outcome of a MoveRenameTask, on the main thread; entry is the instance given to the task.
 */
public interface IMoveRenameTaskHandler {

	void moveRenameSuccessful(FileEntry entry, boolean isMove);

	/** cardIssue: the card is read-only, full or missing. */
	void moveRenameFailed(boolean cardIssue, FileEntry entry, boolean isMove);
}
