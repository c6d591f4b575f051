/*
 * Streams one drive file over HTTP into a temporary sibling file and, after checking the length,
 * moves it into place. The source is either a given URL or a path resolved against the Device's
 * address. Progress is reported at most every PROGRESS_INTERVAL_MS, and onPostExecute or
 * onCancelled tells the handler of success or failure with the local path.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.DriveClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies one file from the drive to the phone. The bytes go to "<target>.part" first, which
 * replaces the target only once the whole file has arrived, so a failed or cancelled download
 * leaves nothing behind (and an existing target untouched).
 */
public class DownloadTask extends AsyncTask<Device, Long, Boolean> {

	/** Least time between two progress reports. */
	private static final long PROGRESS_INTERVAL_MS = 100;

	private final IDownloadTaskHandler _handler;
	private final String _localPath;
	private final String _url;
	private final String _remotePath;
	private final long _lastModified;
	private final long _contentLength;

	/**
	 * localPath is the phone file to write (its folder is created when missing); url the file's
	 * http URL on the drive (FileEntry.getFullUrl(false, true)), else remotePath on the given
	 * drive. lastModified (ms) becomes the local file's date; contentLength is the file's size.
	 */
	public DownloadTask(IDownloadTaskHandler handler, String localPath, String url, String remotePath, long lastModified, long contentLength) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(localPath == null)
			throw new IllegalArgumentException("localPath");
		if(url == null && remotePath == null)
			throw new IllegalArgumentException("url");

		_handler = handler;
		_localPath = localPath;
		_url = url;
		_remotePath = remotePath;
		_lastModified = lastModified;
		_contentLength = contentLength;
	}

	/**
	 * Whether the phone has room for the file where it is to be written (checked on the nearest
	 * folder of the target that exists).
	 */
	public boolean hasEnoughSpace() {
		File dir = new File(_localPath).getAbsoluteFile().getParentFile();
		// Walks up to an existing ancestor, because a missing folder would report no usable space.
		// Example: for /sdcard/New/Sub/f.mp3 with only /sdcard present, the space of /sdcard is
		// compared with contentLength. A contentLength of 0 or less passes whenever such a folder
		// exists.
		while(dir != null && !dir.exists())
			dir = dir.getParentFile();
		return dir != null && dir.getUsableSpace() >= _contentLength;
	}

	@Override
	protected Boolean doInBackground(Device... params) {
		Device device = params.length > 0 ? params[0] : null;
		File target = new File(_localPath);
		File part = new File(_localPath + ".part");
		HttpURLConnection conn = null;
		try {
			File dir = target.getAbsoluteFile().getParentFile();
			// Missing folders of the target are created first; if that fails, the download stops
			// before any request is made.
			if(dir != null && !dir.isDirectory() && !dir.mkdirs())
				throw new IOException("cannot create " + dir);

			// A given URL wins over remotePath; the device is used only when url is null.
			if(_url != null) {
				conn = (HttpURLConnection) new URL(_url).openConnection();
				conn.setConnectTimeout(DriveClient.TIMEOUT_MS);
				conn.setReadTimeout(DriveClient.TIMEOUT_MS * 5);
			}
			else {
				conn = DriveClient.open("GET", DriveFiles.address(device), DriveFiles.cardPath(_remotePath));
			}
			DriveClient.check(conn);

			long received = 0;
			// Starts far in the past so the first chunk is always reported, without now -
			// lastReport overflowing.
			long lastReport = Long.MIN_VALUE / 2;
			try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[64 * 1024];
				int n;
				while((n = in.read(buf)) > 0) {
					// Checked after each read. The chunk just read is dropped and the loop ends,
					// leaving a partial .part file that is deleted below.
					if(isCancelled())
						break;
					out.write(buf, 0, n);
					received += n;
					// nanoTime does not jump with the wall clock; dividing by a million gives
					// milliseconds.
					long now = System.nanoTime() / 1000000;
					if(now - lastReport >= PROGRESS_INTERVAL_MS) {
						lastReport = now;
						publishProgress(received);
					}
				}
			}

			if(isCancelled()) {
				part.delete();
				return false;
			}
			// A size of 0 or less skips the check. Example: with contentLength 1000 and 998 bytes
			// received this throws, and the catch deletes the .part file.
			if(_contentLength > 0 && received != _contentLength)
				throw new IOException("got " + received + " of " + _contentLength + " bytes");

			// Reports the final total even if the last chunk fell inside the interval.
			publishProgress(received);
			// renameTo is not relied on to overwrite, so an existing target is deleted first.
			if(target.exists() && !target.delete())
				throw new IOException("cannot replace " + target);
			if(!part.renameTo(target))
				throw new IOException("cannot write " + target);
			// A lastModified of 0 or less leaves the file with the time it was written.
			if(_lastModified > 0)
				target.setLastModified(_lastModified);
			return true;
		}
		catch(IOException e) {
			Log.e("WearableSDK", "Downloading " + (_url != null ? _url : _remotePath) + " failed: " + e.getMessage());
			part.delete();
			return false;
		}
		finally {
			if(conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if(!isCancelled())
			_handler.downloadUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean done) {
		if(done)
			_handler.downloadSuccess(_localPath);
		else
			_handler.downloadFailed(_localPath);
	}

	/**
	 * A cancelled download reports too, once its worker has stopped: as failed, unless the whole
	 * file had already arrived.
	 */
	@Override
	protected void onCancelled(Boolean done) {
		// done is the value doInBackground returned. It is true only when the rename had already
		// happened, since every cancel check comes before it.
		if(done != null && done)
			_handler.downloadSuccess(_localPath);
		else
			_handler.downloadFailed(_localPath);
	}
}
