/*
 * Mutable record of duration in milliseconds, display width and height, and MIME types, which a
 * player fills field by field.
 */
package com.valtalix.connect.video;

/**
 * Plain holder for what a player knows about the open media. Sizes are 0 and texts null until
 * known.
 */
public class ConnectMediaMeta {
	public long mDurationMs;
	public int mVideoWidth;
	public int mVideoHeight;
	public String mVideoMimeType;
	public String mAudioMimeType;
}
