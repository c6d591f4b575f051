/*
 * Wraps AudioManager focus requests for music playback and forwards focus changes to a
 * MusicFocusable. requestFocus registers this object as the listener, after which the system calls
 * onAudioFocusChange. abandonFocus releases focus by passing that same listener.
 */
package com.valtalix.connect.ui.devicebrowser.music.service;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	AudioManager mAM;
	MusicFocusable mFocusable;
	
	public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}
	
	public boolean requestFocus() {
		// Asks for lasting focus on the music stream; returns true only when the request is
		// granted.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == 
				mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == 
				mAM.abandonAudioFocus(this);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (mFocusable != null) {
			switch(focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				mFocusable.onGainedAudioFocus();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			// Full and transient losses both report canDuck false, and only the can-duck loss
			// reports true. Other codes, or a null focusable, are ignored.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				mFocusable.onLostAudioFocus(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				mFocusable.onLostAudioFocus(true);
				break;	
			}
		}
	}
	
	
}
