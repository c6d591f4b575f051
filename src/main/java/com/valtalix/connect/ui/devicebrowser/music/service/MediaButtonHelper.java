/*
 * Passes a receiver component to AudioManager's deprecated media-button registration, with the
 * deprecation warning suppressed for that one call.
 */
package com.valtalix.connect.ui.devicebrowser.music.service;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes the given receiver (MusicIntentReceiver) the one that gets the media buttons.
 */
public class MediaButtonHelper {

	@SuppressWarnings("deprecation")
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager,
			ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
