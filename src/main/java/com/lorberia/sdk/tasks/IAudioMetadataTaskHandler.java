/*
 * Callbacks through which an audio-metadata task hands back the tag it read, or reports that
 * reading failed.
 */
package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.AudioMetadataTag;

/**
 * Outcome of an AudioMetadataTask, on the main thread.
 */
public interface IAudioMetadataTaskHandler {

	void audioMetadataSuccessful(AudioMetadataTag tag);

	/** tag is null when nothing could be read. */
	void audioMetadataFailed(AudioMetadataTag tag);
}
