/*
 * Streams one phone file to a drive path on a worker thread with a fixed-length PUT, publishing
 * byte counts at most every 100 ms. It maps the result to one of four codes, which onPostExecute
 * or onCancelled turns into a single handler call. On failure, outcome looks at the HTTP status
 * first, then the card's state and free space, to tell disk-full and card errors from other
 * failures. Cancellation is checked between chunks, and a cancelled task reports failure unless
 * its worker had already succeeded.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.DriveClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies one phone file into a folder on the drive (PUT /card/<path>), replacing a file of that
 * name. The drive keeps nothing of an upload that did not finish.
 */
public class UploadTask extends AsyncTask<Device, Long, Integer> {

	/**
	 * Results passed to onPostExecute and onCancelled. Everything but success and disk full ends
	 * in uploadFailed, with cardError true only for RESULT_CARD_ERROR.
	 */
	private static final int RESULT_SUCCESS 	= 0;
	private static final int RESULT_FAILED 		= 1;
	private static final int RESULT_CARD_ERROR 	= 2;
	private static final int RESULT_DISK_FULL 	= 3;

	/** Least time between two progress reports. */
	private static final long PROGRESS_INTERVAL_MS = 100;

	private final IUploadTaskHandler _handler;
	private final String _localPath;
	private final String _targetDir;
	private final String _targetName;

	/**
	 * Uploads localPath under its own name into targetDir ("/" or "/a/b/"). isLastItem marks the
	 * last upload of a batch; the drive writes each file through, so nothing more is done for it.
	 */
	public UploadTask(IUploadTaskHandler handler, String localPath, String targetDir, boolean isLastItem) {
		this(handler, localPath, targetDir, isLastItem, null);
	}

	/**
	 * As above, with targetName the name on the drive (null for the local file's name).
	 */
	public UploadTask(IUploadTaskHandler handler, String localPath, String targetDir, boolean isLastItem, String targetName) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(localPath == null)
			throw new IllegalArgumentException("localPath");
		if(targetDir == null)
			throw new IllegalArgumentException("targetDir");

		_handler = handler;
		_localPath = localPath;
		_targetDir = targetDir;
		// Without a targetName, /sdcard/Music/a.mp3 is uploaded as a.mp3 into targetDir.
		_targetName = (targetName != null) ? targetName : new File(localPath).getName();
	}

	@Override
	protected Integer doInBackground(Device... params) {
		Device device = params.length > 0 ? params[0] : null;
		File file = new File(_localPath);
		String drivePath = DriveFiles.join(_targetDir, _targetName);
		HttpURLConnection conn = null;
		try {
			// A missing file fails before any connection opens, so conn stays null and outcome
			// does not ask it for a response code.
			if(!file.isFile())
				throw new IOException("no file " + file);

			conn = DriveClient.open("PUT", DriveFiles.address(device), DriveFiles.cardPath(drivePath));
			conn.setDoOutput(true);
			// The size is announced up front and the body is streamed rather than buffered in
			// memory. The bytes written must therefore total file.length().
			conn.setFixedLengthStreamingMode(file.length());
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			long sent = 0;
			// Half of Long.MIN_VALUE makes the first chunk report at once without overflow: now
			// minus it stays positive, whereas now minus Long.MIN_VALUE would wrap negative.
			long lastReport = Long.MIN_VALUE / 2;
			try(InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
				byte[] buf = new byte[64 * 1024];
				int n;
				// read returns -1 at end of file, which ends the loop.
				while((n = in.read(buf)) > 0) {
					// Returning here still closes both streams through try-with-resources and
					// disconnects in finally.
					if(isCancelled())
						return RESULT_FAILED;		// the drive drops the unfinished upload
					out.write(buf, 0, n);
					sent += n;
					// nanoTime is monotonic, so clock changes cannot stall or flood the reports.
					// Dividing by a million gives milliseconds.
					long now = System.nanoTime() / 1000000;
					// A chunk written 250 ms after the last report publishes; one written 50 ms
					// after it does not.
					if(now - lastReport >= PROGRESS_INTERVAL_MS) {
						lastReport = now;
						publishProgress(sent);
					}
				}
			}
			// Reads the drive's answer only once the whole body is sent; any IOException it raises
			// takes the catch path.
			DriveClient.check(conn);
			// A final report with the full count, since the throttle may have skipped the last
			// chunks.
			publishProgress(sent);
			return RESULT_SUCCESS;
		}
		catch(IOException e) {
			Log.e("WearableSDK", "Uploading " + _localPath + " to " + drivePath + " failed: " + e.getMessage());
			// A cancel can surface as a stream exception; it is reported as a plain failure and
			// not classified.
			if(isCancelled())
				return RESULT_FAILED;
			// file.length() is 0 for a missing file, so the free-space check cannot turn that case
			// into disk full.
			return outcome(device, conn, e, file.length());
		}
		finally {
			if(conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Why an upload failed. The drive answers 507 when the file doesn't fit, but may refuse it
	 * before reading the body, so the write can fail first; then the drive's settings tell.
	 */
	private static int outcome(Device device, HttpURLConnection conn, IOException e, long length) {
		// The status comes from the exception when it carries one, else from the connection; -1
		// means none is known.
		int status = (e instanceof DriveClient.DriveException) ? ((DriveClient.DriveException) e).status : -1;
		if(status < 0 && conn != null) {
			try {
				// This can itself throw if the connection broke before any answer, leaving status
				// at -1.
				status = conn.getResponseCode();
			}
			catch(IOException ignored) {
				// no answer was read
			}
		}
		// 507 is HTTP Insufficient Storage; a 403 is treated as a card error.
		if(status == 507)
			return RESULT_DISK_FULL;
		if(status == 403)
			return RESULT_CARD_ERROR;

		// Without a telling status, the card's state decides.
		if(DriveFiles.isCardError(device, e))
			return RESULT_CARD_ERROR;
		// isCardError has just fetched the drive's settings.
		ISettingsManager settings = (device == null) ? null : device.getDeviceSettings();
		CardInfo card = (settings == null) ? null : settings.getCard(0);
		// A 5000-byte file with 3000 bytes free on card 0 counts as disk full. With no settings or
		// no card, the failure stays generic.
		if(card != null && card.getFree() < length)
			return RESULT_DISK_FULL;
		return RESULT_FAILED;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// Progress queued before a cancel can still arrive; it is dropped, so no update follows
		// the cancel.
		if(!isCancelled())
			_handler.uploadUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch(result) {
			case RESULT_SUCCESS:
				_handler.uploadSuccess(_localPath);
				break;
			case RESULT_DISK_FULL:
				_handler.uploadFailedDiskFull(_localPath);
				break;
			default:
				_handler.uploadFailed(result == RESULT_CARD_ERROR, _localPath);
				break;
		}
	}

	/**
	 * A cancelled upload reports as failed once its worker has stopped.
	 */
	@Override
	protected void onCancelled(Integer result) {
		// result is null if the task was cancelled before doInBackground returned, so it is
		// checked before unboxing. Failures here always pass cardError false.
		if(result != null && result == RESULT_SUCCESS)
			_handler.uploadSuccess(_localPath);
		else
			_handler.uploadFailed(false, _localPath);
	}
}
