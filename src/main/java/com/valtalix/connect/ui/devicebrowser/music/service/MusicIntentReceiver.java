/*
 * Maps each incoming broadcast to one MusicService action string and starts the service with it in
 * an explicit intent; the service does the work. Key codes without a mapping, and any other
 * broadcast action, are ignored.
 */
package com.valtalix.connect.ui.devicebrowser.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import com.lorberia.sdk.impl.Log;
import android.view.KeyEvent;

/**
 * Turns media buttons (headset, lock screen) and headphones being unplugged into MusicService
 * actions, sent straight to the service. Unplugging pauses, so the music does not go on through
 * the speaker.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			sendToService(context, MusicService.ACTION_PAUSE);
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			// The extra can be missing, so null is checked below before the key is read.
			KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Each press comes as a down and an up event; only the down one acts.
			if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}
			switch (keyEvent.getKeyCode()) {
			// The single headset button has no separate play and pause keys, so it toggles, as the
			// play/pause key does.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				sendToService(context, MusicService.ACTION_TOGGLE_PLAYBACK);
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				sendToService(context, MusicService.ACTION_PLAY);
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				sendToService(context, MusicService.ACTION_PAUSE);
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				sendToService(context, MusicService.ACTION_STOP);
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				sendToService(context, MusicService.ACTION_SKIP);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				sendToService(context, MusicService.ACTION_REWIND);
				break;
			}
		}
	}

	private static void sendToService(Context context, String action) {
		try {
			// The intent names MusicService as its target and carries the action, for example
			// ACTION_PAUSE; the data URI is null.
			context.startService(new Intent(action, null, context, MusicService.class));
		} catch (IllegalStateException e) {
			// From Android 8 a service cannot be started while the app is in the background and
			// not playing; there is then nothing to control.
			Log.w(MusicService.TAG, "MusicIntentReceiver - " + action + " not delivered: " + e);
		}
	}
}
