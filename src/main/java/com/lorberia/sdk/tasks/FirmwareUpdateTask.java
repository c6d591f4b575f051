/*
 * Streams the image from a caller-set InputStream into one fixed-length PUT through DriveClient.
 * It maps the outcome to one of four internal codes, which onPostExecute turns into the success,
 * disk-full or failure callback. setFirmwareStream must be called before execute. The stream is
 * closed and the connection disconnected in every case.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.DriveClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Uploads the firmware image the SDK carries to the drive (PUT /api/firmware), which installs it
 * when it restarts. Progress and the outcome go to the handler on the main thread.
 */
public class FirmwareUpdateTask extends AsyncTask<Device, Long, Integer> {

	/**
	 * Internal outcome codes passed from doInBackground to onPostExecute; outside the class only
	 * the handler callbacks show them.
	 */
	private static final int RESULT_SUCCESS 	= 0;
	private static final int RESULT_FAILED 		= 1;
	private static final int RESULT_CARD_ISSUE 	= 2;
	private static final int RESULT_DISK_FULL 	= 3;

	private final long _size;
	private final IFirmwareTaskHandler _handler;
	/**
	 * Stays null until setFirmwareStream is called, and a null stream fails the upload.
	 */
	private InputStream _stream = null;

	/**
	 * firmwareSize is the length of the image in bytes (Device.firmwareSize()).
	 */
	public FirmwareUpdateTask(long firmwareSize, IFirmwareTaskHandler handler) {
		if(handler == null)
			throw new IllegalArgumentException("handler");

		_size = firmwareSize;
		_handler = handler;
	}

	/**
	 * The image (Device.firmwareStream()); the task closes it.
	 */
	public void setFirmwareStream(InputStream stream) {
		_stream = stream;
	}

	@Override
	protected Integer doInBackground(Device... params) {
		Device device = params.length > 0 ? params[0] : null;
		HttpURLConnection conn = null;
		try {
			// A missing drive, a missing stream or a non-positive size each end as RESULT_FAILED
			// through the IOException catch, which still closes the stream.
			if(device == null || device.getAddress() == null || _stream == null || _size <= 0)
				throw new IOException("nothing to upload");

			conn = DriveClient.open("PUT", device.getAddress(), "/api/firmware");
			conn.setDoOutput(true);
			// The declared length must match the stream, because HttpURLConnection throws an
			// IOException when more or fewer than _size bytes are written.
			conn.setFixedLengthStreamingMode(_size);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("X-Firmware-Version", device.firmwareUpdateVersion());
			OutputStream out = conn.getOutputStream();
			byte[] buf = new byte[16 * 1024];
			long sent = 0;
			int n;
			// Progress is published after every chunk of up to 16 KiB, with no rate limit.
			while((n = _stream.read(buf)) > 0) {
				// A cancel returns straight from the loop, and the finally still disconnects and
				// closes the stream. AsyncTask then calls onCancelled instead of onPostExecute, so
				// no handler callback is made.
				if(isCancelled())
					return RESULT_FAILED;
				out.write(buf, 0, n);
				sent += n;
				publishProgress(sent);
			}
			// Closing the body ends the upload, and check then decides from the drive's answer.
			out.close();
			DriveClient.check(conn);

			// The drive now reports the waiting image.
			device.fetchSettings();
			return RESULT_SUCCESS;
		}
		catch(DriveClient.DriveException e) {
			Log.e("WearableSDK", "Firmware upload refused: " + e.getMessage());
			// 507 means the drive has no room and gets its own callback. 403 and 404 are reported
			// as a card issue, and any other status is a plain failure.
			if(e.status == 507)
				return RESULT_DISK_FULL;
			return (e.status == 403 || e.status == 404) ? RESULT_CARD_ISSUE : RESULT_FAILED;
		}
		catch(IOException e) {
			Log.e("WearableSDK", "Firmware upload failed: " + e.getMessage());
			return RESULT_FAILED;
		}
		finally {
			if(conn != null)
				conn.disconnect();
			close();
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// Reports bytes sent against the size given to the constructor.
		_handler.firmwareUpdateProgress(values[0], _size);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// RESULT_FAILED and RESULT_CARD_ISSUE share firmwareUpdateFailed, and the boolean argument
		// tells them apart.
		switch(result) {
			case RESULT_SUCCESS:
				_handler.firmwareUpdateSuccess();
				break;
			case RESULT_DISK_FULL:
				_handler.firmwareUpdateDiskFull();
				break;
			default:
				_handler.firmwareUpdateFailed(result == RESULT_CARD_ISSUE);
				break;
		}
	}

	private void close() {
		if(_stream == null)
			return;

		try {
			_stream.close();
		}
		catch(IOException e) {
			Log.e("WearableSDK", "Closing the firmware image failed: " + e.getMessage());
		}
	}
}
