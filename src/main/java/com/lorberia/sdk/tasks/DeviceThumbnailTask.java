/*
 * Works through a list of FileEntry objects on one AsyncTask worker, turning each image, video or
 * audio file into a bitmap of a fixed width and height. Images are read whole and decoded with
 * sampling, audio art comes from MediaMetadataRetriever, and videos go to an optional override.
 * The scan is a circular walk from _next, which fastForward may move during the run, and _done
 * marks the end for other threads. Each stored thumbnail is announced through onProgressUpdate,
 * and both a finished and a cancelled run end with thumbnailTaskCancelComplete.
 */
package com.lorberia.sdk.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageUtils;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.VideoMetadataTag;
import com.lorberia.sdk.impl.DriveClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Makes thumbnails of the given size for a list of images, videos and audio files, on the drive
 * (run with its Device) or on the phone (run with a null Device), and keeps each in its FileEntry
 * (FileEntry.getThumbnail). Entries are done in list order from the position set by fastForward;
 * the handler hears of each one as it is done, and of the end of the run.
 */
public class DeviceThumbnailTask extends AsyncTask<Device, FileEntry, Void> {

	private final IThumbnailHandler _handler;
	private final ThumbnailScaleType _scaleType;
	private final int _width;
	private final int _height;
	private List<FileEntry> _entries = new ArrayList<FileEntry>();
	private IDeviceThumbnailVideoOverride _videoOverride = null;
	/**
	 * Index the worker goes to next; it is volatile so a fastForward from another thread is seen
	 * between entries.
	 */
	private volatile int _next = 0;
	/**
	 * Set in doInBackground's finally, so it becomes true even when the loop ends by an exception.
	 */
	private volatile boolean _done = false;

	/**
	 * Thumbnails are fitted to width x height by scaleType. The flag is not used.
	 */
	public DeviceThumbnailTask(IThumbnailHandler handler, ThumbnailScaleType scaleType, boolean b, int width, int height) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(scaleType == null)
			throw new IllegalArgumentException("scaleType");

		_handler = handler;
		_scaleType = scaleType;
		_width = width;
		_height = height;
	}

	/**
	 * The entries to do, in this order; set before the task runs. The list is copied. Browsing
	 * adapters hand over their items as they are (songs, albums): only files are kept.
	 */
	public void setEntries(List<FileEntry> entries) {
		_entries = new ArrayList<FileEntry>();
		// The loop variable is Object so that a list holding other item types through unchecked
		// casts is filtered instead of failing. A null list gives no entries.
		for(Object item : (entries == null) ? new ArrayList<FileEntry>() : entries) {
			if(item instanceof FileEntry)
				_entries.add((FileEntry) item);
		}
	}

	/**
	 * Goes on from this position of the list; the entries skipped are done after the end.
	 */
	public void fastForward(int position) {
		// Out-of-range positions, including any position on an empty list, are ignored.
		if(position >= 0 && position < _entries.size())
			_next = position;
	}

	/**
	 * Video thumbnails are made by this, not by the task; without one videos are left out.
	 */
	public void overrideVideoThumbnailOperation(IDeviceThumbnailVideoOverride videoOverride) {
		_videoOverride = videoOverride;
	}

	/**
	 * The run has ended (all done, or cancelled).
	 */
	public boolean isDone() {
		return _done;
	}

	@Override
	protected Void doInBackground(Device... params) {
		Device device = params.length > 0 ? params[0] : null;
		// One flag per entry, sized when the run starts. Each entry is tried at most once, and
		// entries set after this point are not seen.
		boolean[] tried = new boolean[_entries.size()];
		try {
			// count only bounds the number of tries, and the next entry is picked below. With an
			// empty list the loop does not run.
			for(int count = 0; count < tried.length && !isCancelled(); count++) {
				int index = _next;
				// Moves forward, wrapping, to the first untried entry from _next. Example with 5
				// entries: 0 and 1 are tried, then fastForward(3) runs 3 and 4. _next then wraps
				// to 0, and the search skips 0 and 1 to reach 2.
				while(tried[index])
					index = (index + 1) % tried.length;
				tried[index] = true;
				_next = (index + 1) % tried.length;

				FileEntry entry = _entries.get(index);
				// Only entries that got a new thumbnail are announced; skipped and failed ones are
				// silent.
				if(thumbnail(device, entry))
					publishProgress(entry);
			}
		}
		finally {
			_done = true;
		}
		return null;
	}

	/** Makes and keeps one entry's thumbnail; false when it has one or none can be made. */
	private boolean thumbnail(Device device, FileEntry entry) {
		// Folders, path-less entries and entries that already hold a thumbnail of this size are
		// skipped, so a rerun over the same list does only the missing work.
		if(entry.isDirectory() || entry.getPath() == null || entry.hasThumbnail(_width, _height))
			return false;

		// The same source string serves all three kinds: a phone path, or an http URL of the drive
		// file.
		String source = entry.isLocal() ? entry.getFullUrl(false, false) : DriveFiles.urlFor(device, entry);
		try {
			Bitmap bitmap = null;
			if(entry.isImage()) {
				bitmap = image(readAll(source, entry.isLocal()));
			}
			else if(entry.isVideo()) {
				// Without an override a video is neither processed nor marked, only skipped.
				if(_videoOverride == null)
					return false;
				VideoMetadataTag tag = _videoOverride.fetchVideoThumbnailFor(source, _scaleType, _width, _height, entry);
				if(tag == null)
					return false;
				// Duration and bitrate are stored even when the tag has no image, so a video can
				// gain metadata without a thumbnail.
				entry.setVideoDuration(tag.getDuration());
				entry.setVideoBitrate(tag.getBitrate());
				if(tag.getImage() != null)
					bitmap = ImageUtils.processAndRecycleImage(tag.getImage(), _scaleType, _width, _height);
			}
			else if(entry.isAudio()) {
				bitmap = albumArt(source, entry.isLocal());
				// The flag records whether real album art was found. The fallback image is then
				// asked of the handler from the worker thread.
				entry.setUsingDefaultMusicImage(bitmap == null);
				if(bitmap == null)
					bitmap = _handler.getDefaultMusicImage();
			}

			// Checked again after the slow work, so a cancel during a download stores no
			// thumbnail.
			if(bitmap == null || isCancelled())
				return false;
			entry.setThumbnail(bitmap, _width, _height);
			return true;
		}
		catch(IOException | RuntimeException e) {
			Log.e("WearableSDK", "No thumbnail for " + entry + ": " + e);
			return false;
		}
	}

	/** Decodes an image at the smallest power-of-two reduction that still covers the size, then fits it. */
	private Bitmap image(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions. A non-image or corrupt buffer leaves them
		// non-positive and yields null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if(options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		int sample = 1;
		// A zero or negative target size leaves the image at full size.
		if(_width > 0 && _height > 0) {
			// Doubles the reduction while the next one would still be at least the target in both
			// dimensions. Example: a 4000x3000 image for 200x200 gives sample 8 (500x375), because
			// 16 would give 250x187, which is under 200 in height.
			while(options.outWidth / (sample * 2) >= _width && options.outHeight / (sample * 2) >= _height)
				sample *= 2;
		}
		// Fresh options, so inJustDecodeBounds is off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return (decoded == null) ? null : ImageUtils.processAndRecycleImage(decoded, _scaleType, _width, _height);
	}

	/** The audio file's embedded picture fitted to the size, or null. */
	private Bitmap albumArt(String source, boolean local) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if(local)
				retriever.setDataSource(source);
			else
				retriever.setDataSource(source, new HashMap<String, String>());
			byte[] picture = retriever.getEmbeddedPicture();
			// Album art goes through the same sampled decode and fit as an image file.
			return (picture == null) ? null : image(picture);
		}
		finally {
			try {
				retriever.release();
			}
			catch(IOException e) {
				Log.e("WearableSDK", "Releasing the retriever failed: " + e.getMessage());
			}
		}
	}

	/** The bytes of a phone file or of a drive file's URL. */
	private static byte[] readAll(String source, boolean local) throws IOException {
		HttpURLConnection conn = null;
		try {
			InputStream in;
			if(local) {
				in = new FileInputStream(source);
			}
			else {
				conn = (HttpURLConnection) new URL(source).openConnection();
				conn.setConnectTimeout(DriveClient.TIMEOUT_MS);
				// Reads may take five times the connect timeout, since whole files are fetched.
				conn.setReadTimeout(DriveClient.TIMEOUT_MS * 5);
				DriveClient.check(conn);
				in = conn.getInputStream();
			}
			// try-with-resources closes the file or network stream before the outer finally
			// disconnects the connection.
			try(InputStream stream = in) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[64 * 1024];
				int n;
				// Reads until end of stream and keeps the whole content in memory, because image
				// decodes the byte array twice.
				while((n = stream.read(buf)) > 0)
					out.write(buf, 0, n);
				return out.toByteArray();
			}
		}
		finally {
			if(conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(FileEntry... values) {
		// Updates delivered after a cancel are dropped.
		if(!isCancelled())
			_handler.thumbnailLoaded(values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		// A finished run reports through the same callback as a cancelled one, so the handler
		// cannot tell them apart.
		_handler.thumbnailTaskCancelComplete();
	}

	@Override
	protected void onCancelled(Void result) {
		// Lets the override stop a video thumbnail it may still be making. onCancelled runs on the
		// main thread after doInBackground has returned.
		if(_videoOverride != null)
			_videoOverride.cancelVideoThumbnail();
		_handler.thumbnailTaskCancelComplete();
	}
}
