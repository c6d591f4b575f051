/*
 * Fills an AudioMetadataTag for one FileEntry with MediaMetadataRetriever, stores it back in the
 * entry and delivers it on the main thread. doInBackground picks the source, either a phone path
 * or a drive URL built by DriveFiles.urlFor. onPostExecute sends a tag to the success method and a
 * null to the failure method.
 */
package com.lorberia.sdk.tasks;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) and album art of one audio file, on the drive (run
 * with its Device, read over http) or on the phone (run with a null Device), and keeps them in the
 * entry (FileEntry.getAudioMetadata). An entry that already has them is not read again.
 */
public class AudioMetadataTask extends AsyncTask<Device, Void, AudioMetadataTag> {

	private final IAudioMetadataTaskHandler _handler;
	private final FileEntry _entry;

	/**
	 * The scale type is not used: the album art is kept as the file has it.
	 */
	public AudioMetadataTask(IAudioMetadataTaskHandler handler, FileEntry entry, ThumbnailScaleType scaleType) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(entry == null)
			throw new IllegalArgumentException("entry");

		_handler = handler;
		_entry = entry;
	}

	@Override
	protected AudioMetadataTag doInBackground(Device... params) {
		// A tag kept from an earlier run ends the work at once, so nothing is re-read or
		// re-stored.
		AudioMetadataTag cached = _entry.getAudioMetadata(true);
		if(cached != null)
			return cached;

		Device device = params.length > 0 ? params[0] : null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Phone files are opened by path. Drive files are opened by URL with an empty header
			// map, which selects the network form of setDataSource.
			if(_entry.isLocal())
				retriever.setDataSource(_entry.getFullUrl(false, false));
			else
				retriever.setDataSource(DriveFiles.urlFor(device, _entry), new HashMap<String, String>());

			// A file without a title tag is called by its name.
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			AudioMetadataTag tag = new AudioMetadataTag(_entry.getPath(),
					(title != null) ? title : _entry.getDisplayName(),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
			// decodeByteArray returns null for picture bytes it cannot decode, and setImage then
			// gets null.
			byte[] picture = retriever.getEmbeddedPicture();
			if(picture != null)
				tag.setImage(BitmapFactory.decodeByteArray(picture, 0, picture.length));
			_entry.setAudioMetadata(tag);
			return tag;
		}
		catch(RuntimeException e) {
			Log.e("WearableSDK", "No audio tags for " + _entry + ": " + e);
			return null;
		}
		finally {
			// release is declared to throw IOException, which is only logged so it cannot replace
			// the task's result.
			try {
				retriever.release();
			}
			catch(IOException e) {
				Log.e("WearableSDK", "Releasing the retriever failed: " + e.getMessage());
			}
		}
	}

	@Override
	protected void onPostExecute(AudioMetadataTag tag) {
		// audioMetadataFailed always gets null here; the cause is only in the log.
		if(tag != null)
			_handler.audioMetadataSuccessful(tag);
		else
			_handler.audioMetadataFailed(null);
	}
}
