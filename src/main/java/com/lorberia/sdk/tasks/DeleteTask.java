/*
 * Issues one DELETE request for an entry's path via DriveClient.open and check, then reports to
 * the handler with the entry. A failure also says whether the drive's card was at fault. The
 * connection is closed whether or not the request succeeded.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.DriveClient;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Deletes a file, or a folder with everything in it, on the drive (DELETE /card/<path>).
 */
public class DeleteTask extends AsyncTask<Device, Void, Boolean> {

	private final IDeleteTaskHandler _handler;
	private final FileEntry _entry;
	/**
	 * Set only on the failure path on the worker thread; onPostExecute reads it after
	 * doInBackground returns.
	 */
	private boolean _cardIssue = false;

	/**
	 * isLastItem marks the last delete of a batch; the drive writes each delete through, so
	 * nothing more is done for it.
	 */
	public DeleteTask(IDeleteTaskHandler handler, FileEntry entry, boolean isLastItem) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(entry == null)
			throw new IllegalArgumentException("entry");

		_handler = handler;
		_entry = entry;
	}

	@Override
	protected Boolean doInBackground(Device... params) {
		Device device = params.length > 0 ? params[0] : null;
		HttpURLConnection conn = null;
		try {
			// A path-less entry goes through the catch, so it is reported through deleteFailed.
			if(_entry.getPath() == null)
				throw new IOException("entry without a path");

			conn = DriveClient.open("DELETE", DriveFiles.address(device), DriveFiles.cardPath(_entry.getPath()));
			// Nothing from the response is read; returning from check without an exception is
			// taken as deleted.
			DriveClient.check(conn);
			return true;
		}
		catch(IOException e) {
			Log.e("WearableSDK", "Deleting " + _entry + " failed: " + e.getMessage());
			_cardIssue = DriveFiles.isCardError(device, e);
			return false;
		}
		finally {
			if(conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if(deleted)
			_handler.deleteSuccessful(_entry);
		else
			_handler.deleteFailed(_cardIssue, _entry);
	}
}
