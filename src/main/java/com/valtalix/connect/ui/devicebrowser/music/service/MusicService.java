package com.valtalix.connect.ui.devicebrowser.music.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import com.lorberia.sdk.impl.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.valtalix.connect.ui.devicebrowser.music.MusicNotificationLandingActivity;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectVideoViewerActivity;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.FileEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Playback service that owns one MediaPlayer plus a queue and a shuffled copy of it. It is driven
 * by intents through onStartCommand and by bound callers through MusicBinder, and it announces
 * state changes with a local ACTION_MUSIC_STATE_CHANGE broadcast.
 */
public class MusicService extends Service implements OnCompletionListener,
		OnPreparedListener, OnErrorListener, MusicFocusable {

	/**
	 * Broadcast-able actions
	 */
	public static final String ACTION_MUSIC_STATE_CHANGE = "com.valtalix.connect.ui.devicebrowser.music.service.action.MUSIC_STATE_CHANGE";
	public static final String ACTION_MUSIC_STATE_CLOSE = "com.valtalix.connect.ui.devicebrowser.music.service.action.MUSIC_STATE_CLOSE";

	/**
	 * Broadcast actions toward the MusicService
	 */
	public static final String ACTION_TOGGLE_PLAYBACK = "com.valtalix.connect.ui.devicebrowser.music.service.action.TOGGLE_PLAYBACK";
	public static final String ACTION_PLAY = "com.valtalix.connect.ui.devicebrowser.music.service.action.PLAY";
	public static final String ACTION_PAUSE = "com.valtalix.connect.ui.devicebrowser.music.service.action.PAUSE";
	public static final String ACTION_STOP = "com.valtalix.connect.ui.devicebrowser.music.service.action.STOP";
	public static final String ACTION_CLOSE = "com.valtalix.connect.ui.devicebrowser.music.service.action.CLOSE";
	public static final String ACTION_SKIP = "com.valtalix.connect.ui.devicebrowser.music.service.action.SKIP";
	public static final String ACTION_REWIND = "com.valtalix.connect.ui.devicebrowser.music.service.action.REWIND";
	public static final String ACTION_URL = "com.valtalix.connect.ui.devicebrowser.music.service.action.URL";
	public static final String ACTION_QUEUE = "com.valtalix.connect.ui.devicebrowser.music.service.action.QUEUE";
	public static final String ACTION_SEEK = "com.valtalix.connect.ui.devicebrowser.music.service.action.SEEK";
	public static final String ACTION_SHUFFLE_OFF = "com.valtalix.connect.ui.devicebrowser.music.service.action.SHUFFLE_OFF";
	public static final String ACTION_SHUFFLE_ON = "com.valtalix.connect.ui.devicebrowser.music.service.action.SHUFFLE_ON";
	public static final String ACTION_REPEAT_OFF = "com.valtalix.connect.ui.devicebrowser.music.service.action.REPEAT_OFF";
	public static final String ACTION_REPEAT_SONG = "com.valtalix.connect.ui.devicebrowser.music.service.action.REPEAT_SONG";
	public static final String ACTION_REPEAT_FOLDER = "com.valtalix.connect.ui.devicebrowser.music.service.action.REPEAT_FOLDER";


	public static final String DATA_FILE_ENTRY = "FileEntry";
	public static final String DATA_SEEK_BACK = "SeekBack";
	public static final String DATA_SEEK_DATA = "SeekData";
	public static final String FROM_MUSIC_NOTIFICATION = "noti";
	/**
	 * The volume we set the media player to when we lose audio focus, but are
	 * allowed to reduce the volume instead of stopping playback.
	 */
	public final static float DUCK_VOLUME = 0.1f;

	/**
	 * The tag we put on debug messages
	 */
	final static String TAG = "MusicPlayer";


	/**
	 * These are the MediaPlayerState that our MediaPlayer uses
	 */
	enum State {
		Stopped, /*
				 * Media Player is stopped and not prepared to play
				 */
		Preparing, /* Media Player is preparing... */
		Playing, /* Playback active (media player ready). */
		Paused /*
				 * Playback paused (media player ready).
				 */
	};


	/**
	 * These are the MusicState AudioFocusStates that our Service uses
	 */
	enum AudioFocus {
		NoFocusNoDuck, /* Don't have audio focus */
		NoFocusCanDuck, /*
						 * We don't have focus, but are allowed to reduce our
						 * volume
						 */
		Focused /*
				 * We have full audio focus
				 */
	};

	/**
	 * These are the reasons why we have paused AudioFocus
	 */
	enum PauseReason {
		UserRequest, /*
					 * User requested that we pause playback
					 */
		FocusLoss, /*
					 * System lost us audio focus, and so we paused playback
					 */
	};

	final int NOTIFICATION_ID = 1;
	private final IBinder mBinder = new MusicBinder();
	Bitmap mDummyAlbumArt;

	/**
	 * Our media player
	 */
	MediaPlayer mPlayer = null;

	/**
	 * Our media button and audio focus preferences
	 */
	AudioManager mAudioManager;
	NotificationManager mNotificationManager;

	AudioFocusHelper mAudioFocusHelper = null;
	ComponentName mMediaButtonReceiverComponent;
	RemoteControlClientCompat mRemoteControlClientCompat;

	private Thread musicThread;
	/**
	 * our media player state
	 */
	State mState = State.Stopped;
	PauseReason mPauseReason = PauseReason.UserRequest;
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	/**
	 * Keeps the Wifi radio awake while we're streaming
	 */
	WifiLock mWifiLock;

	/**
	 * Title of the current song
	 **/
	String mSongTitle = "";

	boolean mIsStreaming = false;


	Notification mNotification = null;

	private FileEntry _playingItem = null;
	/**
	 * Play order when shuffle is off. It stays null until the first ACTION_URL, and while it is
	 * null queue requests are ignored.
	 */
	private ArrayList<FileEntry> _queuedItems = null;
	/**
	 * Holds the same entries as _queuedItems in random order. Both lists are created together and
	 * grown together, so their sizes match; the index bounds below use _queuedItems.size() for
	 * both.
	 */
	private ArrayList<FileEntry> _shuffledItems = null;

	private boolean shuffle = false;
	private boolean repeatSong = false;
	private boolean repeatFolder = false;

	private int totalDuration = 0;


	/**
	 * Make sure our media player is ready to go.
	 */
	void createMediaPlayerIfNeeded() {
		// The first call builds the player and wires this service as its listener. Later calls
		// reset it back to the idle state, which setDataSource requires. The partial wake lock
		// keeps the CPU running while audio plays with the screen off.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setWakeMode(getApplicationContext(),
					PowerManager.PARTIAL_WAKE_LOCK);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);

		} else {
			mPlayer.reset();
		}
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "debug: Creating service");

		// Create a new WifiLock
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"mylock");
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Create the AudioFocusHeper object, if the Android version is
		// appropriate.
		if (Build.VERSION.SDK_INT >= 8) {
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(),
					this);
		} else {
			// Without the focus API the service acts as if it always has focus, so
			// configAndStartMediaPlayer never holds playback paused.
			mAudioFocus = AudioFocus.Focused; // no focus feature, so we always
			// "have" audio focus
		}
		mDummyAlbumArt = BitmapFactory.decodeResource(getResources(),
				R.drawable.wxd_music_icon);
		mMediaButtonReceiverComponent = new ComponentName(this,
				MusicIntentReceiver.class);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An audio file is passed to the service as a local or streaming uri
		if (intent == null) {
			// Without an intent there is no action to run.
			stopSelf();
		} else {
			String action = intent.getAction();
			Log.e("SDIN", "onStartCommand action = " + action);
			if (action.equals(ACTION_TOGGLE_PLAYBACK))
				processTogglePlaybackRequest();
			else if (action.equals(ACTION_PLAY))
				processPlayRequest();
			else if (action.equals(ACTION_PAUSE))
				processPauseRequest();
			else if (action.equals(ACTION_SKIP))
				processSkipRequest();
			else if (action.equals(ACTION_STOP))
				processStopRequest();
			else if (action.equals(ACTION_CLOSE)) {
				// Close stops playback, tells listeners to close their UI, then releases
				// everything.
				processStopRequest();
				LocalBroadcastManager
						.getInstance(getApplicationContext())
						.sendBroadcast(
								new Intent(ACTION_MUSIC_STATE_CLOSE));
				onDestroy();

			}
			else if (action.equals(ACTION_REWIND))
				processRewindRequest();
			else if (action.equals(ACTION_URL))
				processAddRequest(intent);
			else if (action.equals(ACTION_QUEUE))
				processQueueRequest(intent);
			else if (action.equals(ACTION_SEEK))
				processSeekRequest(intent);
			else if (action.equals(ACTION_SHUFFLE_OFF))
				processShuffleRequest(false);
			else if (action.equals(ACTION_SHUFFLE_ON))
				processShuffleRequest(true);
			else if (action.equals(ACTION_REPEAT_OFF))
				processRepeatRequest(false, false);
			else if (action.equals(ACTION_REPEAT_SONG))
				processRepeatRequest(true, false);
			else if (action.equals(ACTION_REPEAT_FOLDER))
				processRepeatRequest(false, true);

		}


		return START_NOT_STICKY; // Means we started the service, but don't want
		// it to restart in case it's killed.
	}

	void processRepeatRequest(boolean repeatSong,
							  boolean repeatFolder) {
		// At most one repeat mode stays on. Asking for both, (true, true), leaves only
		// repeatFolder set.
		if (this.repeatFolder != repeatFolder || this.repeatSong != repeatSong) {
			this.repeatSong = repeatSong;
			this.repeatFolder = repeatFolder;
			if (this.repeatFolder && this.repeatSong)
				this.repeatSong = false;
		}

	}

	/**
	 * Turning shuffle on reshuffles with the current song first. Turning it off leaves
	 * _shuffledItems as it is; later navigation just looks _playingItem up in _queuedItems.
	 */
	void processShuffleRequest(boolean shuffle) {
		if (this.shuffle != shuffle) {
			this.shuffle = shuffle;
			if (this.shuffle && _queuedItems != null)
				applyShuffle(false);
		}

	}

	/**
	 * Rebuilds _shuffledItems in place with set(), so both lists must be non-null and equally
	 * sized. With start false, the item now playing is kept at slot 0 and only the rest is
	 * shuffled. With start true, as on a repeat-folder wrap, every entry is shuffled.
	 */
	private void applyShuffle(boolean start) {
		FileEntry startItem = _playingItem;
		ArrayList<FileEntry> shuffledItemsLocal = new ArrayList<>();
		for (int i = 0; i < _queuedItems.size(); i++) {
			shuffledItemsLocal.add(_queuedItems.get(i));
		}
		if (!start && startItem != null)
			shuffledItemsLocal.remove(startItem);
		Random rnd = new Random();
		// Fisher-Yates shuffle: each slot i, from last down to 1, swaps with a random slot in
		// 0..i. For 4 items, i=3 picks from 0..3, i=2 from 0..2, and i=1 from 0..1.
		for (int i = shuffledItemsLocal.size() - 1; i > 0; i--) {
			int index = rnd.nextInt(i + 1);
			FileEntry a = shuffledItemsLocal.get(index);
			shuffledItemsLocal.set(index,
					shuffledItemsLocal.get(i));
			shuffledItemsLocal.set(i, a);
		}
		// When the current song is kept first, the shuffled rest is shifted by one, so local index
		// 0 lands in slot 1.
		boolean keepCurrentSongFirst = !start && startItem != null;
		if (keepCurrentSongFirst) {
			_shuffledItems.set(0, startItem);
		}

		for (int i = 0; i < shuffledItemsLocal.size(); i++) {
			_shuffledItems.set(keepCurrentSongFirst ? i + 1 : i,
					shuffledItemsLocal.get(i));
		}
		// Check if the respective next song from current and new locations are same or not, and rearrage.
		if (_shuffledItems.size() > 1) {
			FileEntry nextInCurrentArrangement = null;
			try {
				nextInCurrentArrangement = _shuffledItems.get(1);
			}catch (Exception e){
			}
			// This applies only when slot 1 holds the item that was just playing and the queue has
			// more than one entry.
			if (nextInCurrentArrangement != null && startItem != null
					&& nextInCurrentArrangement.equals(startItem)
					&& _queuedItems.size() > 1) {

				FileEntry second = _shuffledItems.get(1);
				_shuffledItems.set(1,
						_shuffledItems.get(_queuedItems.size() - 1));
				_shuffledItems.set(_queuedItems.size() - 1, second);
			}

		}
	}

	void processTogglePlaybackRequest() {
		// Preparing falls into the pause branch. processPauseRequest leaves the player alone
		// unless the state is Playing.
		if (mState == State.Paused || mState == State.Stopped) {
			processPlayRequest();
		} else {
			processPauseRequest();
		}
	}

	void processPlayRequest() {
		// Music is refused while the video viewer reports playback.
		if(ConnectVideoViewerActivity.isPlayingVideo) {
			Toast.makeText(this,getResources().getString(R.string.error_video_playing),Toast.LENGTH_SHORT).show();
		} else {

			LocalyticsConstants.MUSIC_SUMMARY_VALUE.startTimer();
			tryToGetAudioFocus();

			// From Stopped, onCompletion picks the entry after _playingItem, or the same one under
			// repeatSong. With no queue, or when the item is not found, it stops the service. Its
			// MediaPlayer argument is not read, so a null mPlayer is fine here.
			if (mState == State.Stopped) {
				// If we're stopped, just go ahead to the next song and start
				// playing.
				onCompletion(mPlayer);
			} else if (mState == State.Paused) {
				// If we're paused, just continue playback and restore volume.
				mState = State.Playing;
				setUpAsForeground(mSongTitle + " (playing)");
				configAndStartMediaPlayer();
			}

			if (mRemoteControlClientCompat != null)
				mRemoteControlClientCompat
						.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			LocalBroadcastManager
					.getInstance(getApplicationContext()).sendBroadcast(
					new Intent(ACTION_MUSIC_STATE_CHANGE));
		}
	}

	void processPauseRequest() {
		LocalyticsConstants.MUSIC_SUMMARY_VALUE.stopTimer();
		if (mState == State.Playing) {
			// Pause media player and update the notification.
			mState = State.Paused;
			mPlayer.pause();
			// Passing false keeps the MediaPlayer and its position so a resume continues in place;
			// only the Wifi lock is let go.
			relaxResources(false); // while paused, we always retain the
			// MediaPlayer
			updateNotification();
		}
		if (mRemoteControlClientCompat != null)
			mRemoteControlClientCompat
					.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(new Intent(ACTION_MUSIC_STATE_CHANGE));
	}

	void processRewindRequest() {
		if(ConnectVideoViewerActivity.isPlayingVideo) {
			Toast.makeText(this,getResources().getString(R.string.error_video_playing),Toast.LENGTH_SHORT).show();
		} else {
			if (mState == State.Playing || mState == State.Paused) {
				// More than 2000 ms into a track restarts it. At 1500 ms it goes to the previous
				// entry instead.
				if (mPlayer.getCurrentPosition() > 2000) {
					mPlayer.seekTo(0);
				} else {
					goBack();
				}
			}
			LocalBroadcastManager
					.getInstance(getApplicationContext()).sendBroadcast(
					new Intent(ACTION_MUSIC_STATE_CHANGE));
		}
	}

	void processSkipRequest() {
		if(ConnectVideoViewerActivity.isPlayingVideo) {
			Toast.makeText(this,getResources().getString(R.string.error_video_playing),Toast.LENGTH_SHORT).show();
		} else {
			// Skip only works once a track is loaded, so it is ignored while Preparing or Stopped.
			if (mState == State.Playing || mState == State.Paused) {
				tryToGetAudioFocus();
				goForward();
			}
		}
	}

	public void processStopRequest() {
		processStopRequest(false);
	}

	/**
	 * force stops even from Stopped or Preparing; playNextSong(null) uses this to end playback.
	 * The state broadcast is sent either way.
	 */
	void processStopRequest(boolean force) {
		LocalyticsConstants.MUSIC_SUMMARY_VALUE.stopTimer();
		if (mState == State.Playing || mState == State.Paused || force) {
			mState = State.Stopped;
			// Let go of all resources...
			relaxResources(true);
			giveUpAudioFocus();
			if (mRemoteControlClientCompat != null)
				mRemoteControlClientCompat
						.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

			stopSelf();
		}
		LocalBroadcastManager
				.getInstance(getApplicationContext()).sendBroadcast(
				new Intent(ACTION_MUSIC_STATE_CHANGE));
	}

	/**
	 * Releases resources used by the service for playback. This includes the
	 * "foreground service" status and notification, the wake locks and possibly
	 * the MediaPlayer.
	 *
	 */
	void relaxResources(boolean releaseMediaPlayer) {
		// stop being a foreground service
		if (releaseMediaPlayer && mPlayer != null) {
			// The foreground notification is dropped only together with the player. A paused
			// player keeps its notification.
			stopForeground(true);

			// stop and release the Media Player, if it's available
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
		// we can also release the Wifi lock, if we're holding it
		if (mWifiLock.isHeld())
			mWifiLock.release();
	}

	void giveUpAudioFocus() {
		// Focus is marked lost only if the helper reports that abandoning it succeeded.
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.abandonFocus()) {
			mAudioFocus = AudioFocus.NoFocusNoDuck;
		}
	}

	/**
	 * Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. This
	 * method starts/restarts the MediaPlayer respecting the current audio focus state. So if
	 * we have focus, it will play normally; if we don't have focus, it will either leave the
	 * MediaPlayer paused or set it to a low volume, depending on what is allowed by the
	 * current focus settings. This method assumes mPlayer != null, so if you are calling it,
	 * you have to do so from a context where you are sure this is the case.
	 */
	void configAndStartMediaPlayer() {
		// Incremented on every call, so resumes and focus changes count as well as new songs.
		LocalyticsConstants.MUSIC_SUMMARY_VALUE.NO_OF_MUSIC_PLAYED_RAW++;
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck, we have to pause,
			// even if mState
			// is State.Playing. But we stay in the Playing state so that we know
			// we have to resume playback once we get the focus back.
			if (mPlayer.isPlaying())
				mPlayer.pause();
			return;
		} else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
			mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively
			// quiet
		else
			mPlayer.setVolume(1.0f, 1.0f); // we can be loud

		// start only when not already playing, so repeated calls just adjust the volume.
		if (!mPlayer.isPlaying())
			mPlayer.start();
	}

	void processSeekRequest(Intent intent) {
		// Preparing is excluded because the player cannot seek before it is prepared. The extra is
		// a position in milliseconds and defaults to 0.
		if (mState == State.Playing || mState == State.Paused
				|| mState == State.Stopped) {
			if (mPlayer != null) {
				int seekTime = intent.getIntExtra(DATA_SEEK_DATA, 0);
				mPlayer.seekTo(seekTime);
			}
		}
	}

	/**
	 * Replaces the whole queue with this single entry and starts it at once. Ignored while
	 * Preparing. getData() must be non-null because it is logged.
	 */
	void processAddRequest(Intent intent) {
		// user wants to play a file specified by the given URI
		if (mState == State.Playing || mState == State.Paused
				|| mState == State.Stopped) {
			Log.i(TAG, "Playing from URL/path: " + intent.getData().toString());
			FileEntry fileEntry = (FileEntry) intent.getParcelableExtra(DATA_FILE_ENTRY);
			_queuedItems = new ArrayList<>();
			_shuffledItems = new ArrayList<>();
			_shuffledItems.add(fileEntry);
			_queuedItems.add(fileEntry);
			tryToGetAudioFocus();
			playNextSong(fileEntry);
		}
	}

	/**
	 * DATA_SEEK_BACK is an insert position, where -1 or a missing extra appends. It must lie
	 * within 0..size. The same index goes into both lists, so they keep matching sizes.
	 */
	void processQueueRequest(Intent intent) {
		if (_queuedItems != null) {
			Log.i(TAG,
					"Queueing from URL/path: " + intent.getData().toString());
			FileEntry queueEntry = (FileEntry) intent.getParcelableExtra(DATA_FILE_ENTRY);
			int seekRequest = intent.getIntExtra(DATA_SEEK_BACK, -1);
			if (seekRequest == -1) {
				_queuedItems.add(queueEntry);
				_shuffledItems.add(queueEntry);
			} else {
				_queuedItems.add(seekRequest, queueEntry);
				_shuffledItems.add(seekRequest, queueEntry);
			}
		}
	}

	/**
	 * If the request is refused, mAudioFocus keeps its previous value.
	 */
	void tryToGetAudioFocus() {
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}

	/**
	 * Loads next and starts an async prepare; onPrepared or onError follows. A null entry stops
	 * the service with force. The state is set to Preparing before the notification is built, so
	 * the notification shows the play icon while loading.
	 */
	void playNextSong(FileEntry next) {
		LocalyticsConstants.MUSIC_SUMMARY_VALUE.startTimer();
		mState = State.Stopped;
		relaxResources(false); // release everything except MediaPlayer
		updateNotification();
		try {
			_playingItem = next;
			if (_playingItem != null) {
				createMediaPlayerIfNeeded();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				String url = _playingItem.getFullUrl(!next.isLocal(), true);
				// An http or https URL counts as streaming and takes the Wifi lock below.
				mIsStreaming = url.startsWith("http:") || url.startsWith("https:");
				mPlayer.setDataSource(url);
				AudioMetadataTag audioMetadata = _playingItem.getAudioMetadata(true);
				if (audioMetadata == null) {
					mSongTitle = next.getDisplayName();
				} else {
					mSongTitle = audioMetadata.getTitle();
				}
				mState = State.Preparing;
				setUpAsForeground(mSongTitle + " (loading)");
				// Use the media button APIs (if available) to register ourselves
				// for media button
				// events
				MediaButtonHelper.registerMediaButtonEventReceiverCompat(
						mAudioManager, mMediaButtonReceiverComponent);

				// Use the remote control APIs (if available) to set the player
				// state (lock screen,
				// etc.)
				if (mRemoteControlClientCompat == null) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
					intent.setComponent(mMediaButtonReceiverComponent);
					// Created once and registered with the AudioManager. Its pending intent sends
					// media buttons to MusicIntentReceiver.
					mRemoteControlClientCompat = new RemoteControlClientCompat(
							PendingIntent.getBroadcast(this /* context */,
									0 /* requestCode, ignored */,
									intent /* intent */, 0 /* flags */));
					RemoteControlHelper.registerRemoteControlClient(
							mAudioManager, mRemoteControlClientCompat);
				}
				mRemoteControlClientCompat
						.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				mRemoteControlClientCompat
						.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
								| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
								| RemoteControlClient.FLAG_KEY_MEDIA_STOP
								| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
								| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);

				if (audioMetadata != null) {
					Bitmap songImage = audioMetadata.getImage();
					if (songImage == null)
						songImage = mDummyAlbumArt;
					// The remote control client is given its own mutable copy, not the metadata or
					// placeholder bitmap itself.
					Bitmap copy = songImage.copy(songImage.getConfig(), true);
					mRemoteControlClientCompat
							.editMetadata(true)
							.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, audioMetadata.getArtist())
							.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, audioMetadata.getAlbum())
							.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, audioMetadata.getTitle())
							.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
							.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, copy)
							.apply();
				} else {
					Bitmap copy = mDummyAlbumArt.copy(mDummyAlbumArt.getConfig(), true);
					mRemoteControlClientCompat
							.editMetadata(true)
							.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "")
							.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
							.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _playingItem.getDisplayName())
							.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
							.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, copy)
							.apply();
				}

				mPlayer.prepareAsync(); // prepare async to not block main thread
				// If we are streaming from the internet, we want to hold a
				// Wifi lock, which prevents the Wifi radio from going to
				// sleep while the song is playing. If, on the other hand,
				// we are *not* streaming, we want to release the lock if we
				// were holding it before.
				if (mIsStreaming) {
					mWifiLock.acquire();
				} else if (mWifiLock.isHeld())
					mWifiLock.release();

				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(
								new Intent(MusicService.ACTION_MUSIC_STATE_CHANGE));
			} else {
				mIsStreaming = false;
				processStopRequest(true);
			}
		} catch (IOException ex) {
			Log.e("MusicService",
					"IOException playing next song: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		LocalyticsConstants.MUSIC_SUMMARY_VALUE.stopTimer();
		// Song repeat is checked before any list, so the same item replays forever.
		if (repeatSong) {
			playNextSong(_playingItem);
		} else if (shuffle && (_shuffledItems == null)) {
			playNextSong(null);
		} else if (!shuffle && (_queuedItems == null)) {
			playNextSong(null);
		} else {
			int currentSongIndex = -1;
			if (shuffle) {
				currentSongIndex = _shuffledItems.indexOf(_playingItem);
			} else {
				currentSongIndex = _queuedItems.indexOf(_playingItem);
			}
			if (currentSongIndex == -1) {
				playNextSong(null);
			} else {
				currentSongIndex++;
				// Without folder repeat, playback ends after the last entry and nothing else is
				// loaded.
				if (currentSongIndex >= _queuedItems.size()) {
					if (repeatFolder) {
						currentSongIndex = 0;
						if (shuffle) {
							// On a wrap with shuffle on, a fresh full order is drawn.
							applyShuffle(true);
						}
					} else {
						processStopRequest(true);
						return;
					}
				}
				if (shuffle) {
					playNextSong(_shuffledItems
							.get(currentSongIndex));
				} else {
					playNextSong(_queuedItems.get(currentSongIndex));
				}
			}
		}
	}

	/**
	 * Steps back one entry, wrapping from the first to the last whatever the repeat mode. For
	 * example, index 0 with 5 items goes to index 4.
	 */
	public void goBack() {
		int currentSongIndex = -1;
		if (shuffle) {
			currentSongIndex = _shuffledItems.indexOf(_playingItem);
		} else {
			currentSongIndex = _queuedItems.indexOf(_playingItem);
		}
		if (currentSongIndex == -1)
			playNextSong(null);
		else {
			currentSongIndex--;
			if (currentSongIndex < 0) {
				currentSongIndex = _queuedItems.size() - 1;
			}
			if (shuffle) {
				playNextSong(_shuffledItems.get(currentSongIndex));
			} else {
				playNextSong(_queuedItems.get(currentSongIndex));
			}
		}
	}

	/**
	 * Unlike onCompletion, this wraps from the last entry to index 0 even without folder repeat.
	 */
	public void goForward() {
		int currentSongIndex = -1;
		if (shuffle) {
			currentSongIndex = _shuffledItems.indexOf(_playingItem);
		} else {
			currentSongIndex = _queuedItems.indexOf(_playingItem);
		}
		if (currentSongIndex == -1)
			playNextSong(null);
		else {
			currentSongIndex++;
			if (currentSongIndex >= _queuedItems.size()) {
				currentSongIndex = 0;
			}
			if (shuffle) {
				playNextSong(_shuffledItems.get(currentSongIndex));
			} else {
				playNextSong(_queuedItems.get(currentSongIndex));
			}

		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// The media player is done preparing. That means we can start playing
		// if we
		// have audio focus.
		mState = State.Playing;
		updateNotification();
		// Relies on the remote control client that playNextSong set up before prepareAsync.
		mRemoteControlClientCompat
				.editMetadata(false)
				.putLong(
						MediaMetadataRetriever.METADATA_KEY_DURATION,
						(long) player.getDuration()).apply();
		// Start is left to configAndStartMediaPlayer, which keeps the player paused without focus.
		configAndStartMediaPlayer();
	}

	/**
	 * Does nothing until a notification exists. It patches the current content view and then posts
	 * a freshly built notification.
	 */
	void updateNotification() {
		if (mNotification != null && mNotification.contentView != null
				&& _playingItem != null) {
			AudioMetadataTag audioMetadata = _playingItem.getAudioMetadata(true);
			if (audioMetadata != null) {
				mNotification.contentView
						.setTextViewText(
								R.id.txt_music_player_notification_song_name,
								audioMetadata.getTitle());
				mNotification.contentView
						.setTextViewText(
								R.id.txt_music_player_notification_artist_name,
								audioMetadata.getArtist());
				mNotification.contentView
						.setImageViewBitmap(
								R.id.img_music_player_notification_album_image,
								audioMetadata.getImage());
			} else {
				mNotification.contentView
						.setTextViewText(
								R.id.txt_music_player_notification_song_name,
								_playingItem.getDisplayName());
				mNotification.contentView
						.setTextViewText(
								R.id.txt_music_player_notification_artist_name,
								"");
				mNotification.contentView
						.setImageViewResource(
								R.id.img_music_player_notification_album_image,
								R.drawable.wxd_music_icon);
			}
			if (Build.VERSION.SDK_INT >= 21) {
				mNotification.contentView.setImageViewResource(R.id.btn_music_player_notification_play_pause,
						isPlaying() ? R.drawable.wfd_music_pause : R.drawable.wfd_photos_play);
			} else {
				mNotification.contentView.setImageViewResource(R.id.btn_music_player_notification_play_pause,
						isPlaying() ? R.drawable.wmd_music_forward : R.drawable.wmd_music_play);
			}

			setUpAsForeground("");
		}
	}


	/**
	 * Builds and posts a new notification on each call, so _playingItem must be non-null. The
	 * layout is chosen by API level.
	 */
	@SuppressLint("NewApi")
	void setUpAsForeground(String text) {
		Notification.Builder mBuilder =
				new Notification.Builder(this);
		RemoteViews contentView;
		if (Build.VERSION.SDK_INT >= 21) {
			contentView= new RemoteViews(this.getPackageName(), R.layout.wfd_music_player_notification);
		} else {
			contentView= new RemoteViews(this.getPackageName(), R.layout.wmd_music_player_notification);
		}


		AudioMetadataTag audioMetadata = _playingItem.getAudioMetadata(true);
		if (audioMetadata != null) {
			mBuilder.setContentTitle(audioMetadata.getTitle());
			mBuilder.setContentText(audioMetadata.getArtist());
			mBuilder.setSmallIcon(R.drawable.wxd_music_icon);
			mBuilder.setLargeIcon(audioMetadata.getImage());
			contentView.setTextViewText(R.id.txt_music_player_notification_song_name,
					audioMetadata.getTitle());
			contentView.setTextViewText(R.id.txt_music_player_notification_artist_name,
					audioMetadata.getArtist());
			Bitmap image = audioMetadata.getImage();
			if (image != null)
				image = image.copy(image.getConfig(), true);
			contentView.setImageViewBitmap(R.id.img_music_player_notification_album_image,
					image);
		} else {
			mBuilder.setContentTitle(_playingItem.getDisplayName());
			mBuilder.setContentText("");
			mBuilder.setSmallIcon(R.drawable.wxd_music_icon);
			contentView.setTextViewText(R.id.txt_music_player_notification_song_name,
					_playingItem.getDisplayName());
			contentView.setTextViewText(R.id.txt_music_player_notification_artist_name,
					"");
		}



		Intent playPauseIntent = new Intent(ACTION_TOGGLE_PLAYBACK, null, this, MusicService.class);
		// All four pending intents use request code 0. They stay distinct because their actions
		// differ.
		PendingIntent pendingPlayPauseIntent = PendingIntent.getService(this, 0, playPauseIntent, 0);
		contentView.setOnClickPendingIntent(R.id.btn_music_player_notification_play_pause, pendingPlayPauseIntent);

		Intent rewindIntent = new Intent(ACTION_REWIND, null, this, MusicService.class);
		PendingIntent pendingRewindIntent = PendingIntent.getService(this, 0, rewindIntent, 0);
		contentView.setOnClickPendingIntent(R.id.btn_music_player_notification_rewind, pendingRewindIntent);

		Intent skipIntent = new Intent(ACTION_SKIP, null, this, MusicService.class);
		PendingIntent pendingSkipntent = PendingIntent.getService(this, 0, skipIntent, 0);
		contentView.setOnClickPendingIntent(R.id.btn_music_player_notification_skip, pendingSkipntent);

		Intent stopIntent = new Intent(MusicService.ACTION_CLOSE, null, this, MusicService.class);
		PendingIntent pendingStopntent = PendingIntent.getService(this, 0, stopIntent, 0);
		contentView.setOnClickPendingIntent(R.id.btn_music_player_notification_stop, pendingStopntent);

		if (Build.VERSION.SDK_INT >= 21) {
			contentView.setImageViewResource(R.id.btn_music_player_notification_play_pause,
					isPlaying() ? R.drawable.wfd_music_pause : R.drawable.wfd_photos_play);
		} else {
			contentView.setImageViewResource(R.id.btn_music_player_notification_play_pause,
					isPlaying() ? R.drawable.wmd_music_pause : R.drawable.wmd_music_play);
		}

		Intent resultIntent = new Intent(this, MusicNotificationLandingActivity.class);

		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(
						this,
						0,
						resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setContent(contentView);
		// Notification.Builder.build() exists only from API 16; older versions use
		// getNotification().
		if(Build.VERSION.SDK_INT >= 16) {mNotification=mBuilder.build();}
		else {mNotification=mBuilder.getNotification();}
		// Reusing NOTIFICATION_ID replaces the earlier notification instead of adding another.
		startForeground(NOTIFICATION_ID, mNotification);

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {


		Toast.makeText(getApplicationContext(),
				"Media player error! Resetting.", Toast.LENGTH_SHORT).show();
		Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra="
				+ String.valueOf(extra));

		mState = State.Stopped;
		// The player is released here, so the next song builds a new one.
		relaxResources(true);
		giveUpAudioFocus();
		// With no current item, a later play from Stopped finds no index and stops.
		_playingItem = null;
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(new Intent(ACTION_MUSIC_STATE_CHANGE));
		// Returning true keeps MediaPlayer from also calling onCompletion after the error.
		return true; // true indicates we handled the error
	}

	@Override
	public void onGainedAudioFocus() {
		Toast.makeText(getApplicationContext(), "gained audio focus.",
				Toast.LENGTH_SHORT).show();
		mAudioFocus = AudioFocus.Focused;

		// restart media player with new focus settings
		if (mState == State.Playing)
			configAndStartMediaPlayer();
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		Toast.makeText(getApplicationContext(),
				"lost audio focus." + (canDuck ? "can duck" : "no duck"),
				Toast.LENGTH_SHORT).show();
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck
				: AudioFocus.NoFocusNoDuck;

		// start/restart/pause media player with new focus settings
		if (mPlayer != null && mPlayer.isPlaying())
			configAndStartMediaPlayer();
	}

	@Override
	public void onDestroy() {
		// Service is being killed, so make sure we release our resources
		mState = State.Stopped;
		relaxResources(true);
		giveUpAudioFocus();
		_playingItem = null;
		if (musicThread != null && musicThread.isAlive()) musicThread.interrupt();
		musicThread = null;
		LocalyticsConstants.MUSIC_SUMMARY_VALUE.stopTimer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is never called for later binds.
		return false;
	}


	public class MusicBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	public boolean hasNowPlaying() {
		return _playingItem != null;
	}

	public FileEntry getNowPlaying(){
		return _playingItem;
	}

	public boolean isShuffle() {
		return shuffle;
	}
	public boolean isRepeat() {
		// True for either repeat mode.
		return repeatFolder | repeatSong;
	}
	public boolean isPlaying() {
		return mState == State.Playing;
	}
	public FileEntryCollection getCollection() {
		// Exposes queue order, not shuffled order. The list is null before the first ACTION_URL.
		FileEntryCollection col = new FileEntryCollection("", _queuedItems);
		return col;
	}

	public int getCurrentProgress() {
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}

	public long getCurrentDuration() {
		// The duration is only refreshed while playing; otherwise the last known value is kept
		if (mPlayer != null && isPlaying()) {
			totalDuration = _playingItem != null ? mPlayer.getDuration() : 0;
		}
		return totalDuration;
	}

	public String getCurrentArtist() {
		if (_playingItem != null) {
			AudioMetadataTag metadata = _playingItem.getAudioMetadata(false);
			return metadata != null ? metadata.getArtist() : null;
		}
		return null;
	}

	public String getCurrentTitle() {
		String result = null;
		if (_playingItem != null) {
			AudioMetadataTag metadata = _playingItem.getAudioMetadata(false);
			result = metadata != null ? metadata.getTitle() : _playingItem.getDisplayName();
		}
		return result;
	}

	public Bitmap getCurrentImage() {
		if (_playingItem != null) {
			AudioMetadataTag metadata = _playingItem.getAudioMetadata(true);
			return metadata != null ? metadata.getImage() : null;
		}
		return null;
	}

	public String getCurrentAlbum() {
		if (_playingItem != null) {
			AudioMetadataTag metadata = _playingItem.getAudioMetadata(false);
			return metadata != null ? metadata.getAlbum() : null;
		}
		return null;
	}


	/**
	 * Refreshes the notification once a second while an item is loaded; onDestroy interrupts it.
	 */
	private class MusicThread extends Thread {
		@Override
		public void run() {
			while (!interrupted()) {
				if (hasNowPlaying()) {
					updateNotification();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
