/*
 * Wraps a RemoteControlClient and its MetadataEditor, so callers only deal with these types; every
 * method passes straight through to the platform object. The wrapped client is reachable only
 * inside this package, through getActualRemoteControlClient, which is how RemoteControlHelper
 * registers it. To change metadata, get an editor, chain puts on it, then call apply.
 */
package com.valtalix.connect.ui.devicebrowser.music.service;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock-screen and media-button remote control of the music player, over the platform's
 * RemoteControlClient. States and flags are RemoteControlClient's PLAYSTATE_ and FLAG_KEY_MEDIA_
 * values, metadata keys MediaMetadataRetriever's METADATA_KEY_ values. Register it with
 * RemoteControlHelper.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
	private final RemoteControlClient mActualRemoteControlClient;

	/**
	 * The pending intent is sent when a media button is pressed for this player.
	 */
	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		// Made once; every later call updates this same client, so the state, flags and metadata
		// shown are those of the latest calls.
		mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
	}

	public void setPlaybackState(int state) {
		mActualRemoteControlClient.setPlaybackState(state);
	}

	public void setTransportControlFlags(int transportControlFlags) {
		mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
	}

	/**
	 * startEmpty true drops all metadata set before; false edits what is there. Nothing changes
	 * until apply().
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		// Each call wraps a new platform editor, so keep the returned editor until its apply.
		return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
	}

	/**
	 * Package-private, so only classes of this package, such as RemoteControlHelper, reach the
	 * platform object.
	 */
	RemoteControlClient getActualRemoteControlClient() {
		return mActualRemoteControlClient;
	}

	/**
	 * Each put returns the editor, so calls can be chained up to apply().
	 */
	public static class MetadataEditorCompat {
		/**
		 * Key for putBitmap: the album art.
		 */
		public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.METADATA_KEY_ARTWORK;

		private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

		/**
		 * Private, so editors are made only by editMetadata.
		 */
		private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
			mActualMetadataEditor = actualMetadataEditor;
		}

		public MetadataEditorCompat putString(int key, String value) {
			mActualMetadataEditor.putString(key, value);
			return this;
		}

		public MetadataEditorCompat putLong(int key, long value) {
			mActualMetadataEditor.putLong(key, value);
			return this;
		}

		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			mActualMetadataEditor.putBitmap(key, bitmap);
			return this;
		}

		public void apply() {
			mActualMetadataEditor.apply();
		}
	}
}
