/*
 * Holds a video's path and figures, fixed at construction, plus a thumbnail set later. Nothing is
 * checked, so a null path or zero figures pass through as given.
 */
package com.lorberia.sdk.data;

import android.graphics.Bitmap;

/**
 * Duration, bitrate and a thumbnail frame of one video file.
 */
public class VideoMetadataTag {

	private String _path 	= null;
	private long _bitrate 	= 0;
	private long _duration 	= 0;
	/**
	 * Null until setImage is called; setImage(null) clears it again.
	 */
	private Bitmap _image 	= null;

	/**
	 * duration is in ms; bitrate is in bits per second.
	 */
	public VideoMetadataTag(String path, long bitrate, long duration) {
		_path = path;
		_bitrate = bitrate;
		_duration = duration;
	}

	public String getPath() {
		return _path;
	}

	public long getBitrate() {
		return _bitrate;
	}

	/**
	 * Duration in ms.
	 */
	public long getDuration() {
		return _duration;
	}

	/**
	 * The thumbnail frame, or null.
	 */
	public Bitmap getImage() {
		return _image;
	}

	public void setImage(Bitmap image) {
		_image = image;
	}
}
