/*
 * Sends a single mkdir request for a fixed path through DriveClient.post. It hands success or
 * failure, with a card-fault flag, to the handler together with the path it was given.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.DriveClient;

import java.io.IOException;

/**
 * Creates one folder on the drive (POST /card/<path>?op=mkdir). Its parent must exist.
 */
public class CreateDirectoryTask extends AsyncTask<Device, Void, Boolean> {

	private final ICreateDirectoryTaskHandler _handler;
	private final String _path;
	/**
	 * Set only on the failure path in doInBackground and read afterwards in onPostExecute.
	 */
	private boolean _cardError = false;

	/**
	 * path is the absolute drive path of the new folder, e.g. "/Contacts".
	 */
	public CreateDirectoryTask(ICreateDirectoryTaskHandler handler, String path) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(path == null)
			throw new IllegalArgumentException("path");

		_handler = handler;
		_path = path;
	}

	@Override
	protected Boolean doInBackground(Device... params) {
		Device device = params.length > 0 ? params[0] : null;
		try {
			// cardPath encodes each segment, so "/My Docs" is requested as "/card/My%20Docs".
			DriveClient.post(DriveFiles.address(device), DriveFiles.cardPath(_path), "op", "mkdir");
			return true;
		}
		catch(IOException e) {
			// 409: the folder exists already.
			Log.e("WearableSDK", "Creating " + _path + " failed: " + e.getMessage());
			// A missing Device also ends here, because address throws a plain IOException.
			// isCardError then returns false, since that is not a DriveException with 403 or 507.
			_cardError = DriveFiles.isCardError(device, e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean created) {
		if(created)
			_handler.createDirectorySuccessful(_path);
		else
			_handler.createDirectoryFailed(_cardError, _path);
	}
}
