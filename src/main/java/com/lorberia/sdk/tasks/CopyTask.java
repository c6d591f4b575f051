/*
 * Sends one copy request for a FileEntry through DriveClient.post and reports the result on the
 * main thread. DriveFiles builds the target path from the folder and the source's last segment. On
 * failure, DriveFiles.isCardError decides whether the card is blamed, and the handler receives
 * that flag with the entry.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.DriveClient;

import java.io.IOException;

/**
 * Copies a file or folder into another folder on the drive, keeping its name
 * (POST /card/<path>?op=copy&to=<path>). The drive refuses to overwrite.
 */
public class CopyTask extends AsyncTask<Device, Void, Boolean> {

	private final ICopyTaskHandler _handler;
	private final FileEntry _entry;
	private final String _targetDir;
	/**
	 * Written on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
	 * runs after it.
	 */
	private boolean _cardError = false;

	/**
	 * targetDir is the drive folder to copy into ("/" or "/a/b/").
	 */
	public CopyTask(ICopyTaskHandler handler, FileEntry entry, String targetDir) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(entry == null)
			throw new IllegalArgumentException("entry");
		if(targetDir == null)
			throw new IllegalArgumentException("targetDir");

		_handler = handler;
		_entry = entry;
		_targetDir = targetDir;
	}

	@Override
	protected Boolean doInBackground(Device... params) {
		Device device = params.length > 0 ? params[0] : null;
		String from = _entry.getPath();
		try {
			// A path-less entry is routed through the same catch, so it reports copyFailed rather
			// than throwing.
			if(from == null)
				throw new IOException("entry without a path");

			// Example: from "/a/b.txt" and targetDir "/x/" give to "/x/b.txt". A from ending in a
			// slash loses it first, so "/a/dir/" copies to "/x/dir".
			String to = DriveFiles.join(_targetDir, DriveFiles.nameOf(from));
			DriveClient.post(DriveFiles.address(device), DriveFiles.cardPath(from), "op", "copy", "to", to);
			return true;
		}
		catch(IOException e) {
			Log.e("WearableSDK", "Copying " + from + " failed: " + e.getMessage());
			// This may make a settings request to the drive, still on the worker thread.
			_cardError = DriveFiles.isCardError(device, e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean copied) {
		if(copied)
			_handler.copySuccessful(_entry);
		else
			_handler.copyFailed(_cardError, _entry);
	}
}
