/*
 * Unwraps the compat client and registers the platform RemoteControlClient through AudioManager's
 * deprecated call, with the warning suppressed for that call.
 */
package com.valtalix.connect.ui.devicebrowser.music.service;

import android.media.AudioManager;

/**
 * Hands a RemoteControlClientCompat to the system, so the lock screen shows and controls the
 * player.
 */
public class RemoteControlHelper {

	@SuppressWarnings("deprecation")
	public static void registerRemoteControlClient(AudioManager audioManager,
			RemoteControlClientCompat remoteControlClient) {
		audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}
}
