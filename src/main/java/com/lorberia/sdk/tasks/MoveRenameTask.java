/*
 * Runs a rename or a move of one drive entry on a worker thread. It builds the destination path
 * from the entry's path and the target, posts one move request, and reports the outcome to the
 * handler on the main thread. _cardIssue is written on the worker and read in onPostExecute, which
 * AbstractConnectFragment-style ordering of AsyncTask guarantees runs after doInBackground.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.DriveClient;

import java.io.IOException;

/**
 * Renames a file or folder on the drive, or moves it into another folder
 * (POST /card/<path>?op=move&to=<path>). The drive refuses to overwrite.
 */
public class MoveRenameTask extends AsyncTask<Device, Void, Boolean> {

	private final IMoveRenameTaskHandler _handler;
	private final FileEntry _entry;
	private final String _target;
	private final boolean _isMove;
	/**
	 * Written only on failure; onPostExecute passes it to the handler as cardIssue.
	 */
	private boolean _cardIssue = false;

	/**
	 * With isMove false, target is the new name (extension included) in the same folder; with
	 * isMove true, the folder to move into ("/" or "/a/b/"). The entry itself is not changed.
	 */
	public MoveRenameTask(IMoveRenameTaskHandler handler, FileEntry entry, String target, boolean isMove) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(entry == null)
			throw new IllegalArgumentException("entry");
		if(target == null)
			throw new IllegalArgumentException("target");

		_handler = handler;
		_entry = entry;
		_target = target;
		_isMove = isMove;
	}

	@Override
	protected Boolean doInBackground(Device... params) {
		Device device = params.length > 0 ? params[0] : null;
		String from = _entry.getPath();
		try {
			// A path-less entry takes the same failure path as a network error.
			if(from == null)
				throw new IOException("entry without a path");

			// A move keeps the name and changes the folder: /a/b.txt moved to /c/ joins /c/ with
			// b.txt. A rename keeps the folder: renaming /a/b.txt to d.txt joins its parent folder
			// with d.txt.
			String to = _isMove
					? DriveFiles.join(_target, DriveFiles.nameOf(from))
					: DriveFiles.join(DriveFiles.parentOf(from), _target);
			DriveClient.post(DriveFiles.address(device), DriveFiles.cardPath(from), "op", "move", "to", to);
			return true;
		}
		catch(IOException e) {
			Log.e("WearableSDK", (_isMove ? "Moving " : "Renaming ") + from + " failed: " + e.getMessage());
			// Decides whether the card, rather than the request, was at fault.
			_cardIssue = DriveFiles.isCardError(device, e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean done) {
		if(done)
			_handler.moveRenameSuccessful(_entry, _isMove);
		else
			_handler.moveRenameFailed(_cardIssue, _entry, _isMove);
	}
}
