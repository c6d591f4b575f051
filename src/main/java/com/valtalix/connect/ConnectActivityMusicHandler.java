/*
 * Keeps its views and service handle only between the activity's lifecycle calls. onStart looks up
 * the bar and remembers the content's own bottom padding; onResume registers the receiver, binds
 * and refreshes; onPause undoes both and drops the service; onDestroy releases the views and the
 * activity. Every display change goes through updateMusicControls, which decides from the
 * service's now-playing state and hiddenByScreen, and through showBar and hideBar, which set the
 * content padding around contentPadding. The activity is held weakly, so each entry point does
 * nothing once it is gone.
 */
package com.valtalix.connect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valtalix.connect.ui.devicebrowser.music.service.MusicService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * The mini player bar of a screen: the view R.id.music_player beside the screen's
 * R.id.activity_content. While the music service has a song loaded the bar shows its title, artist
 * and play state, and the content gets extra bottom padding so the bar does not cover it. The
 * buttons send play/pause, rewind and skip to the music service.
 *
 * The activity forwards its onStart, onResume, onPause and onDestroy. The service is bound
 * without creating it, and its local MUSIC_STATE_CHANGE / MUSIC_STATE_CLOSE broadcasts refresh
 * the bar while the screen is resumed. Screens without the bar in their layout get no bar.
 */
public class ConnectActivityMusicHandler {

	/**
	 * Held weakly so the handler does not keep a finished activity alive; every use checks for
	 * null.
	 */
	protected WeakReference<Activity> activityRef;
	/**
	 * The bar and the content must both be present for anything to be shown or hidden; screens
	 * lacking either get no bar.
	 */
	protected View musicControls = null;
	protected ViewGroup activityContent = null;
	/**
	 * The content's bottom padding without the bar; the bar's height is added on top of it.
	 */
	protected int contentPadding = 0;
	protected TextView songNameTextView = null;
	protected TextView artistTextView = null;
	protected ImageButton playPauseButton = null;
	protected ImageButton rewindButton = null;
	protected ImageButton fastForwardButton = null;

	/**
	 * Set only while bound and connected; while null, updateMusicControls hides the bar.
	 */
	private MusicService musicService = null;
	/**
	 * The result of bindService; only a successful bind is unbound later.
	 */
	private boolean bound = false;
	private boolean receiverRegistered = false;
	/**
	 * Set by hideMusicControls: the screen wants no bar (full screen, casting) until
	 * showMusicControls.
	 */
	private boolean hiddenByScreen = false;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only the service's own binder gives access; any other binder leaves musicService
			// unchanged.
			if (binder instanceof MusicService.MusicBinder) {
				musicService = ((MusicService.MusicBinder) binder).getService();
			}
			updateMusicControls();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicService = null;
			updateMusicControls();
		}
	};

	private final BroadcastReceiver musicStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The close broadcast hides the bar at once; any other action re-reads the service.
			if (MusicService.ACTION_MUSIC_STATE_CLOSE.equals(intent.getAction())) {
				hideBar();
			} else {
				updateMusicControls();
			}
		}
	};

	public ConnectActivityMusicHandler(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * Finds the bar and the content in the screen's layout and wires the buttons.
	 */
	public void onStart() {
		Activity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		musicControls = activity.findViewById(R.id.music_player);
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.activity_content);
		// The padding is read once per content view: on a later start it may already include
		// the bar.
		if (content != activityContent) {
			activityContent = content;
			if (content != null) {
				// A content view padded 8 px keeps contentPadding at 8, and a 56 px bar later
				// makes its padding 64.
				contentPadding = content.getPaddingBottom();
			}
		}
		// The buttons are looked up and wired on every start; each new listener replaces the
		// earlier one.
		if (musicControls != null && activityContent != null) {
			songNameTextView = (TextView) musicControls.findViewById(R.id.txt_music_player_content_song_name);
			artistTextView = (TextView) musicControls.findViewById(R.id.txt_music_player_content_artist_name);
			playPauseButton = (ImageButton) musicControls.findViewById(R.id.btn_music_player_content_play_pause);
			rewindButton = (ImageButton) musicControls.findViewById(R.id.btn_music_player_content_rewind);
			fastForwardButton = (ImageButton) musicControls.findViewById(R.id.btn_music_player_content_fast_forward);
			// The buttons start the service with an action instead of calling the bound service,
			// so they do not depend on musicService being set.
			setServiceAction(playPauseButton, MusicService.ACTION_TOGGLE_PLAYBACK);
			setServiceAction(rewindButton, MusicService.ACTION_REWIND);
			setServiceAction(fastForwardButton, MusicService.ACTION_SKIP);
		}
	}

	private void setServiceAction(View button, final String action) {
		if (button == null) {
			return;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = activityRef.get();
				if (activity != null) {
					activity.startService(createExplicitFromImplicitIntent(new Intent(action)));
				}
			}
		});
	}

	public void onResume() {
		Activity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		// The flags stop repeated onResume calls from registering or binding twice.
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(MusicService.ACTION_MUSIC_STATE_CHANGE);
			filter.addAction(MusicService.ACTION_MUSIC_STATE_CLOSE);
			// Uses the application context, the same one onPause uses to unregister.
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(musicStateReceiver, filter);
			receiverRegistered = true;
		}
		if (!bound) {
			// With flags of 0 the binding does not start the service; it connects once the
			// service runs.
			bound = activity.bindService(new Intent(activity, MusicService.class), serviceConnection, 0);
		}
		// Refreshes from what is known now; with no connection yet this hides the bar until
		// onServiceConnected updates it.
		updateMusicControls();
	}

	public void onPause() {
		Activity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		if (receiverRegistered) {
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(musicStateReceiver);
			receiverRegistered = false;
		}
		if (bound) {
			activity.unbindService(serviceConnection);
			bound = false;
		}
		// onServiceDisconnected is not called for an unbind made by the app, so the reference is
		// cleared here.
		musicService = null;
	}

	public void onDestroy() {
		// With the views released, updateMusicControls and hideBar return early until onStart
		// finds them again.
		musicControls = null;
		activityContent = null;
		// Clearing the reference makes every later lifecycle or button call return at once.
		activityRef.clear();
	}

	public boolean isShowingMusicControls() {
		// False when the layout has no bar.
		return musicControls != null && musicControls.getVisibility() == View.VISIBLE;
	}

	/**
	 * Lets the bar show again after hideMusicControls; it appears when a song is loaded.
	 */
	public void showMusicControls() {
		hiddenByScreen = false;
		updateMusicControls();
	}

	/**
	 * Hides the bar until showMusicControls, whatever the service reports meanwhile.
	 */
	public void hideMusicControls() {
		// updateMusicControls checks this flag, so later service updates refresh the bar's text
		// but keep it hidden.
		hiddenByScreen = true;
		hideBar();
	}

	/**
	 * Shows the loaded song and play state, or hides the bar when nothing is loaded.
	 */
	private void updateMusicControls() {
		// Screens without the bar or the content view stop here.
		if (musicControls == null || activityContent == null) {
			return;
		}
		// With no connection or nothing loaded, no bar is shown.
		if (musicService == null || !musicService.hasNowPlaying()) {
			hideBar();
			return;
		}
		if (songNameTextView != null) {
			songNameTextView.setText(musicService.getCurrentTitle());
		}
		if (artistTextView != null) {
			artistTextView.setText(musicService.getCurrentArtist());
		}
		if (playPauseButton != null) {
			// Shows the pause icon while playing and the play icon otherwise, matching what a tap
			// on the toggle will do.
			playPauseButton.setImageResource(musicService.isPlaying() ? R.drawable.wfd_music_pause : R.drawable.wfd_music_play);
		}
		// Texts and icon are updated even while hidden, so showMusicControls reveals current
		// content.
		if (!hiddenByScreen) {
			showBar();
		}
	}

	private void showBar() {
		musicControls.setVisibility(View.VISIBLE);
		// The bar's height is known only once it is laid out.
		musicControls.post(new Runnable() {
			@Override
			public void run() {
				// Rechecked because the bar may have been hidden or the views released before this
				// runs. A 56 px bar over a padding of 8 gives a bottom padding of 64.
				if (musicControls != null && activityContent != null && isShowingMusicControls()) {
					setContentBottomPadding(contentPadding + musicControls.getHeight());
				}
			}
		});
	}

	private void hideBar() {
		if (musicControls == null || activityContent == null) {
			return;
		}
		musicControls.setVisibility(View.GONE);
		// Returns to the original padding, dropping the bar's height.
		setContentBottomPadding(contentPadding);
	}

	private void setContentBottomPadding(int bottom) {
		// Only the bottom changes; the other sides keep their current values.
		activityContent.setPadding(activityContent.getPaddingLeft(), activityContent.getPaddingTop(),
				activityContent.getPaddingRight(), bottom);
	}

	/**
	 * Makes a music-service action explicit: the single service that answers it, else the
	 * MusicService class itself (an action-only intent cannot start a service from Lollipop on).
	 */
	protected Intent createExplicitFromImplicitIntent(Intent implicitIntent) {
		Activity activity = activityRef.get();
		// A copy, so the caller's intent is left unchanged.
		Intent result = new Intent(implicitIntent);
		if (activity == null) {
			return result;
		}
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		// Exactly one match names that service; zero or several fall back to this app's
		// MusicService.
		if (resolveInfo != null && resolveInfo.size() == 1) {
			ResolveInfo serviceInfo = resolveInfo.get(0);
			result.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name));
		} else {
			result.setClass(activity, MusicService.class);
		}
		return result;
	}

	/**
	 * Formats a play time as m:ss, or h:mm:ss from one hour on. For example, 75000 gives "1:15".
	 */
	public static String formattedMilliSeconds(long milliSeconds) {
		// Negative times count as zero. Tracing 3725000: 3725 s gives 1 h, 2 min, 5 s, so
		// "1:02:05".
		long totalSeconds = Math.max(0, milliSeconds) / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device language.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
