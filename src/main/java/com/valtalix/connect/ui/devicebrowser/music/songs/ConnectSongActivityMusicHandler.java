/*
 * Binds a music player bar inside an activity's layout to playback controls. onStart looks up the
 * bar and the activity content and keeps the content's bottom padding. It then stores the song and
 * artist text views and wires the play/pause, rewind and fast-forward buttons. Each button sends
 * an action intent to a service through startService.
 */
package com.valtalix.connect.ui.devicebrowser.music.songs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valtalix.connect.ConnectActivityMusicHandler;
import com.valtalix.connect.R;

public class ConnectSongActivityMusicHandler extends ConnectActivityMusicHandler {

	public ConnectSongActivityMusicHandler(Activity activity) {
		super(activity);
	}

	/**
	 * Gets and stores all of the controls for the player.
	 */
	@Override
	public void onStart() {
		musicControls = activityRef.get().findViewById(R.id.music_player);
		activityContent = (ViewGroup) activityRef.get().findViewById(R.id.activity_content);
		// If either view is absent from the current layout, nothing else is looked up and the
		// control fields stay unset.
		if (musicControls != null && activityContent != null) {
			// Saves the content's bottom padding, as read at start, into the inherited
			// contentPadding field.
			contentPadding = activityContent.getPaddingBottom();
			songNameTextView = (TextView) musicControls.findViewById(R.id.txt_music_player_content_song_name);
			artistTextView = (TextView) musicControls.findViewById(R.id.txt_music_player_content_artist_name);
			playPauseButton = (ImageButton) musicControls.findViewById(R.id.btn_music_player_content_play_pause);
			playPauseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = activityRef.get();
					// Turns the action string into an intent and passes it through
					// createExplicitFromImplicitIntent before startService. The rewind and
					// fast-forward buttons below do the same with the REWIND and SKIP actions.
					activity.startService(createExplicitFromImplicitIntent(new Intent(
							"com.valtalix.connect.ui.devicebrowser.music.service.action.TOGGLE_PLAYBACK")));
				}
			});
			rewindButton = (ImageButton) musicControls.findViewById(R.id.btn_music_player_content_rewind);
			rewindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = activityRef.get();
					activity.startService(createExplicitFromImplicitIntent(new Intent(
							"com.valtalix.connect.ui.devicebrowser.music.service.action.REWIND")));
				}
			});
			fastForwardButton = (ImageButton) musicControls.findViewById(R.id.btn_music_player_content_fast_forward);
			fastForwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = activityRef.get();
					activity.startService(createExplicitFromImplicitIntent(new Intent(
							"com.valtalix.connect.ui.devicebrowser.music.service.action.SKIP")));
				}
			});
		}
	}
}
