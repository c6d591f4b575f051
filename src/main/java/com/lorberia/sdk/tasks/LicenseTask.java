/*
 * Fetches the drive's licence on a worker thread and joins it with the app's text. The handler
 * hears the result on the main thread, where a null result means failure.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.DriveClient;

import java.io.IOException;

/**
 * Reads the drive's licence text (GET /api/license) and hands it to the handler followed by the
 * app's own notices.
 */
public class LicenseTask extends AsyncTask<Device, Void, String> {

	private final ILicenseTaskHandler _handler;
	private final String _appLicense;

	/**
	 * appLicenseText is appended after the drive's text; null is taken as none.
	 */
	public LicenseTask(ILicenseTaskHandler handler, String appLicenseText) {
		// onPostExecute calls the handler unconditionally, so it is checked here rather than
		// later.
		if(handler == null)
			throw new IllegalArgumentException("handler");

		_handler = handler;
		// Storing "" keeps the concatenation below from inserting the text "null".
		_appLicense = (appLicenseText == null) ? "" : appLicenseText;
	}

	@Override
	protected String doInBackground(Device... params) {
		// With no device or address there is nothing to ask, and null makes onPostExecute report
		// failure.
		Device device = params.length > 0 ? params[0] : null;
		if(device == null || device.getAddress() == null)
			return null;

		try {
			String driveLicense = DriveClient.getText(device.getAddress(), "/api/license");
			// A blank line separates the two texts: "A" and "B" become "A\n\nB".
			return driveLicense + "\n\n" + _appLicense;
		}
		catch(IOException e) {
			Log.e("WearableSDK", "Reading the drive's licence failed: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String license) {
		if(license == null) {
			_handler.licenseFailed();
		}
		else {
			_handler.licenseSuccess(license);
		}
	}
}
