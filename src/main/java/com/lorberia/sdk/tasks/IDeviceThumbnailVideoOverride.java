package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.VideoMetadataTag;

/**
 * Makes video thumbnails for a DeviceThumbnailTask, on its worker thread.
 */
public interface IDeviceThumbnailVideoOverride {

	/**
	 * path is the video's http URL on the drive or its path on the phone. Returns the duration,
	 * bitrate and a frame fitted to width x height, or null when there is none.
	 */
	VideoMetadataTag fetchVideoThumbnailFor(String path, ThumbnailScaleType scaleType, int width, int height, FileEntry mediaFile);

	/** The task was cancelled: stop and make no more thumbnails. */
	void cancelVideoThumbnail();
}
