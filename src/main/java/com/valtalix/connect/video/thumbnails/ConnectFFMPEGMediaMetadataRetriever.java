/*
 * Thin wrapper over one platform MediaMetadataRetriever: set a source, read metadata by name or
 * frames by time, then release. The KEYS table turns the callers' names into platform key
 * constants, so only those three names are ever looked up.
 */
package com.valtalix.connect.video.thumbnails;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import com.lorberia.sdk.impl.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a video's metadata and frames through the platform's MediaMetadataRetriever. Keys are the
 * FFmpeg names the callers use ("duration" in ms, "bitrate" in bits per second, "rotate" in
 * degrees); frame options keep the platform numbering (3 is OPTION_CLOSEST).
 */
public class ConnectFFMPEGMediaMetadataRetriever {
	private static final String TAG = ConnectFFMPEGMediaMetadataRetriever.class.getSimpleName();

	private static final Map<String, Integer> KEYS = new HashMap<String, Integer>();
	static {
		KEYS.put("duration", MediaMetadataRetriever.METADATA_KEY_DURATION);
		KEYS.put("bitrate", MediaMetadataRetriever.METADATA_KEY_BITRATE);
		KEYS.put("rotate", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
	}

	private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

	public ConnectFFMPEGMediaMetadataRetriever() {
	}

	/**
	 * A file path, or an http(s) URL of a file on the drive. Throws IllegalArgumentException when
	 * the source cannot be opened.
	 */
	public void setDataSource(String path) {
		// Network sources use the header-map overload, here with no headers; any other string is
		// passed on as a local path. A null path throws NullPointerException at startsWith.
		if (path.startsWith("http:") || path.startsWith("https:")) {
			mRetriever.setDataSource(path, new HashMap<String, String>());
		} else {
			mRetriever.setDataSource(path);
		}
	}

	/**
	 * Null for a key the source does not carry, and for a key not listed above.
	 */
	public String extractMetadata(String key) {
		Integer platformKey = KEYS.get(key);
		return platformKey != null ? mRetriever.extractMetadata(platformKey) : null;
	}

	/**
	 * timeUs is in microseconds. Null when no frame can be decoded there.
	 */
	public Bitmap getFrameAtTime(long timeUs, int option) {
		// Both arguments pass through unchanged, so a time given in milliseconds would land a
		// thousand times too early.
		return mRetriever.getFrameAtTime(timeUs, option);
	}

	public void release() {
		try {
			// A failure on release is only logged, so callers can release during cleanup without
			// handling an exception.
			mRetriever.release();
		} catch (IOException e) {
			Log.w(TAG, "release() - " + e);
		}
	}
}
