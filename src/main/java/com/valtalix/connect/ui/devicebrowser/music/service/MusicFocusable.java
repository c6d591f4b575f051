/*
 * Callbacks a player implements to react to gaining or losing audio focus.
 */
package com.valtalix.connect.ui.devicebrowser.music.service;

public interface MusicFocusable {

	public void onGainedAudioFocus();
	public void onLostAudioFocus(boolean canDuck);
}
