package com.lorberia.sdk.tasks;

import android.graphics.Bitmap;

import com.lorberia.sdk.data.FileEntry;

/**
 * Told by a DeviceThumbnailTask, on the main thread, as thumbnails arrive.
 */
public interface IThumbnailHandler {

	/** entry (the instance from the task's list) now holds its thumbnail. */
	void thumbnailLoaded(FileEntry entry);

	/** The task has finished or was cancelled. */
	void thumbnailTaskCancelComplete();

	/** The image for audio files without album art, or null for none. */
	Bitmap getDefaultMusicImage();
}
