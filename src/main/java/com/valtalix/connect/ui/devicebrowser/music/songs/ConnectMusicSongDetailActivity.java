/*
 * Plays one song or a list of songs through a bound MusicService, steering it only by starting the
 * service with action intents (STOP, URL, QUEUE, SEEK, TOGGLE_PLAYBACK, REWIND, SKIP, repeat and
 * shuffle) and reading its state back through the binder. onCreate builds the collection from the
 * intent extras, starts the chosen song with URL and queues the remaining songs behind it with
 * QUEUE, wrapping around the list. Once bound, a background thread wakes each second and posts
 * updateMusicControls to the UI thread, which mirrors progress, duration and titles and follows
 * the now-playing entry to refresh the artwork. Metadata tasks are kept in tasks so that
 * onBackPressed can cancel them. Renames and deletes made by the parent's item actions come back
 * through actionComplete, which restarts playback on the affected entry.
 */
package com.valtalix.connect.ui.devicebrowser.music.songs;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.lorberia.sdk.impl.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.ConnectActivityMusicHandler;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectItemActivity;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.valtalix.connect.ui.devicebrowser.music.albums.AlbumData;
import com.valtalix.connect.ui.devicebrowser.music.playlist.PlaylistData;
import com.valtalix.connect.ui.devicebrowser.music.service.MusicService;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.AudioMetadataTask;
import com.lorberia.sdk.tasks.IAudioMetadataTaskHandler;

import java.util.ArrayList;
import java.util.List;

public class ConnectMusicSongDetailActivity extends AbstractConnectItemActivity {
	/**
	 * Intent extra keys. SONG carries one SongData or FileEntry, ALBUM an AlbumData and PLAYLIST a
	 * PlaylistData. COLLECTION only marks that the static collection was filled in before start.
	 * INDEX is the starting position in the list and defaults to 0.
	 */
	public static final String SONG = "com.valtalix.connect.ui.devicebrowser.music.songs.SONG";
	public static final String ALBUM = "com.valtalix.connect.ui.devicebrowser.music.songs.ALBUM";
	public static final String PLAYLIST = "com.valtalix.connect.ui.devicebrowser.music.songs.PLAYLIST";
	public static final String COLLECTION = "com.valtalix.connect.ui.devicebrowser.music.songs.COLLECTION";
	public static final String INDEX = "com.valtalix.connect.ui.devicebrowser.music.songs.INDEX";

	/**
	 * Placeholder in the audio_title string resource. It is swapped by String.replace for a
	 * playlist, album, song title or display name before the text goes on the back button.
	 */
	public static final String TITLE_FORMAT = "{name}";

	/**
	 * Static, so it outlives this screen and must be set by the caller before starting with
	 * COLLECTION. It hides the parent's field of the same name; onCreate and the service
	 * connection set both fields, as the item actions use the parent's.
	 */
	public static FileEntryCollection collection;

	/**
	 * Position of the shown song in collection. It is -1 when the list was adopted from the
	 * service and no song is picked yet, which updateMusicControls treats as nothing to show.
	 * continueMetadataLoadFrom compares against it to mark entries queued after wrapping around.
	 */
	private int currentIndex;

	/**
	 * Metadata tasks started by this screen. The list is locked on every add and on the
	 * cancel-and-clear in onBackPressed, so that a task is not added while the list is being
	 * walked.
	 */
	private final ArrayList<AudioMetadataTask> tasks = new ArrayList<AudioMetadataTask>();
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected, and every reader checks
	 * it for null first.
	 */
	private MusicService mMusicService;
	protected ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// When the service goes away, polling stops, the service reference is dropped and the
			// screen closes, since there is nothing left to drive.
			if(musicThread != null && musicThread.isAlive()) {
				musicThread.interrupt();
			}
			musicThread = null;
			mMusicService = null;
			onBackPressed();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only if MusicService hands out a MusicBinder from its bind.
			mMusicService = ((MusicService.MusicBinder)service).getService();
			// Polling starts only once bound, because MusicThread reads mMusicService.
			musicThread = new MusicThread();
			musicThread.start();
			// With no list from the intent, the screen adopts the service's list and mirrors it
			// onto the parent's field. currentIndex -1 lets updateMusicControls take the
			// now-playing entry's index on its first match.
			if(collection == null) {
				collection = mMusicService.getCollection();
				AbstractConnectItemActivity.collection = collection;
				currentIndex = -1;
				updateMusicControls();
			}
			// The service's close broadcast ends the screen through onBackPressed, the same path
			// as the back button.
			LocalBroadcastManager.getInstance(getApplicationContext())
			.registerReceiver(musicCloseReceiver,
					new IntentFilter("com.valtalix.connect.ui.devicebrowser.music.service.action.MUSIC_STATE_CLOSE"));
		}
	};

	protected BroadcastReceiver musicCloseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onBackPressed();
		}
	};
	private ImageView albumArtImageView;
	private TextView progressTextView;
	private TextView durationTextView;
	private TextView songTitleTextView;
	private TextView artistNameTextView;
	private ImageButton playPauseButton;
	private ImageButton rewindButton;
	private ImageButton forwardButton;
	private SeekBar seekBar;
	/**
	 * Back button in the custom action bar. Its text also shows the current list or song name
	 * built from audio_title.
	 */
	private Button mActionButton ;
	private MusicThread musicThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfd_music_song_detail_activity);
		// The action bar shows this custom view in place of its own title: a back button, plus a
		// right title set to the empty content string.
		ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(
				R.layout.wfd_actionbar_left_right_title_custom_view, null);
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(layout);
		actionBar.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.wfd_actionbar_background)));
		// setElevation exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actionBar.setElevation(0.0f);
		}
		mActionButton = (Button) layout.findViewById(R.id.btn_action_bar_back);
		mActionButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		mActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mActionButton.setBackground(new ColorDrawable(
				getResources().getColor(android.R.color.transparent)));
		TextView rightText = (TextView)layout.findViewById(R.id.txt_action_bar_right_title);
		rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
		rightText.setText(R.string.emptyContentDescription);

		// Flag 0 means the bind neither creates nor starts the service. The connection comes once
		// the service runs, for example after the startService calls below, and always arrives
		// after onCreate has returned.
		bindService(new Intent(this, MusicService.class), serviceConnection, 0);

		songTitleTextView = (TextView) findViewById(R.id.txt_music_song_detail_song_name);
		artistNameTextView = (TextView) findViewById(R.id.txt_music_song_detail_artist_name);
		progressTextView = (TextView) findViewById(R.id.txt_music_song_detail_upper_left_text);
		durationTextView = (TextView) findViewById(R.id.txt_music_song_detail_upper_right_text);

		songTitleTextView.setTypeface(ConnectUIFactory.getBoldTypeface());
		artistNameTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
		progressTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
		durationTextView.setTypeface(ConnectUIFactory.getRegularTypeface());

		albumArtImageView = (ImageView) findViewById(R.id.music_songDetail_thumbnail);
		// Opened from a playlist or album, their songs become the collection, played below.
		if (getIntent() != null && getIntent().hasExtra(PLAYLIST)) {
			PlaylistData parent = (PlaylistData) getIntent().getSerializableExtra(PLAYLIST);
			String audio_title = getString(R.string.audio_title);
			// For a playlist named Road, {name} in the resource text becomes Road.
			audio_title = audio_title.replace(TITLE_FORMAT, parent.getPlaylistName());
			mActionButton.setText(audio_title);
			// libraryCollection has already set the parent's field. Here the same list also goes
			// into this class's static field.
			collection = libraryCollection(parent.getPlaylistName(), parent.getSongs());
		} 
		else if (getIntent() != null && getIntent().hasExtra(ALBUM)) {
			AlbumData parent = (AlbumData) getIntent().getSerializableExtra(ALBUM);
			String audio_title = getString(R.string.audio_title);
			audio_title = audio_title.replace(TITLE_FORMAT, parent.getAlbumName());
			mActionButton.setText(audio_title);
			collection = libraryCollection(parent.getAlbumName(), parent.getSongs());
		} 
		// A playlist or an album plays as a collection of its songs, from INDEX (the tapped song) on.
		if (getIntent() != null && (getIntent().hasExtra(COLLECTION) || getIntent().hasExtra(PLAYLIST) || getIntent().hasExtra(ALBUM))) {
			// STOP is sent before any URL or QUEUE intent, so the service drops what it had before
			// it gets the new list.
			startService(createExplicitFromImplicitIntent(new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.STOP")));
			currentIndex = getIntent().getIntExtra(INDEX, 0);
			// With COLLECTION, the static collection must already hold the list. INDEX must be a
			// valid position in it, because get(currentIndex) is called before the null test on
			// the entry.
			if((collection != null) && (collection.getFiles() != null)
					&& (collection.getFiles().get(currentIndex) != null)) {
				final FileEntry currentSong = collection.getFiles().get(currentIndex);
				AudioMetadataTag tag = currentSong.getAudioMetadata(true);
				if(tag != null && tag.getImage() != null) {
					String audio_title = getString(R.string.audio_title);
					audio_title = audio_title.replace(TITLE_FORMAT, tag.getTitle());
					mActionButton.setText(audio_title);
					Bitmap image = tag.getImage();
					if(image == null) {
						image = currentSong.getThumbnail(albumArtImageView.getWidth(), albumArtImageView.getHeight(), ThumbnailScaleType.TST_CenterCrop);
					}
					if(image != null) {
						albumArtImageView.setImageBitmap(image);
					}
					else {
						albumArtImageView.setImageResource(R.drawable.wfd_album_art_default);
					}
					Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.URL");
					if(currentSong.isLocal()) {
						i.setData(Uri.parse("file://" + currentSong.getFullUrl(false, true)));
					}
					else {
						i.setData(Uri.parse(currentSong.getFullUrl(true, true)));
					}
					i.putExtra("FileEntry", currentSong);
					startService(createExplicitFromImplicitIntent(i));

					// Passing the same entry as start and stop queues every other song once: those
					// after this one first, then those before it.
					continueMetadataLoadFrom(currentSong, currentSong);
				}
				else {
					// Without artwork in the tag, the title falls back to the display name, and
					// playback and queueing go out at once without a metadata load.
					String audio_title = getString(R.string.audio_title);
					audio_title = audio_title.replace(TITLE_FORMAT, currentSong.getDisplayName());
					mActionButton.setText(audio_title);
					Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.URL");
					if(currentSong.isLocal()) {
						i.setData(Uri.parse("file://" + currentSong.getFullUrl(false, true)));
					}
					else {
						i.setData(Uri.parse(currentSong.getFullUrl(true, true)));
					}
					i.putExtra("FileEntry", currentSong);
					startService(createExplicitFromImplicitIntent(i));
					continueMetadataLoadFrom(currentSong, currentSong);
				}
			}
		}
		else if (getIntent() != null && getIntent().hasExtra(SONG)) {
			// A lone song becomes a one-entry collection at index 0, so rename, delete and the
			// queue logic work the same way as for a list.
			// The music library's screens hand over their SongData, not a FileEntry.
			Object song = getIntent().getExtras().get(SONG);
			// Library songs are turned into entries by libraryEntry, and any other value is cast
			// straight to FileEntry.
			final FileEntry currentSong = song instanceof SongData ? libraryEntry((SongData) song) : (FileEntry) song;
			ArrayList<FileEntry> items = new ArrayList<FileEntry>();
			items.add(currentSong);
			// A one-entry list is named after the song. continueMetadataLoadFrom would queue
			// nothing for it, so it is not called on this path.
			collection = new FileEntryCollection(currentSong.getDisplayName(), items);
			AbstractConnectItemActivity.collection = collection;
			currentIndex = 0;
			AudioMetadataTag tag = currentSong.getAudioMetadata(true);
			if(tag != null) {
				String audio_title = getString(R.string.audio_title);
				audio_title = audio_title.replace(TITLE_FORMAT, tag.getTitle());
				mActionButton.setText(audio_title);
				Bitmap image = tag.getImage();
				if(image == null) {
					image = currentSong.getThumbnail(albumArtImageView.getWidth(), albumArtImageView.getHeight(), ThumbnailScaleType.TST_CenterCrop);
				}
				if(image != null) {
					albumArtImageView.setImageBitmap(image);
				}
				else {
					albumArtImageView.setImageResource(R.drawable.wfd_album_art_default);
				}
				Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.URL");
				if(currentSong.isLocal()) {
					i.setData(Uri.parse("file://" + currentSong.getFullUrl(false, true)));
				}
				else {
					i.setData(Uri.parse(currentSong.getFullUrl(true, true)));
				}
				i.putExtra("FileEntry", currentSong);
				startService(createExplicitFromImplicitIntent(i));
			}
			else {
				String audio_title = getString(R.string.audio_title);
				audio_title = audio_title.replace(TITLE_FORMAT, currentSong.getDisplayName());
				mActionButton.setText(audio_title);
				// Metadata is not available yet, so load it in the background
				AudioMetadataTask task = new AudioMetadataTask(new IAudioMetadataTaskHandler() {

					@Override
					public void audioMetadataSuccessful(final AudioMetadataTag tag) {
						// The callback's view and button updates are posted to the UI thread
						// through runOnUiThread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								String audio_title = getString(R.string.audio_title);
								audio_title = audio_title.replace(TITLE_FORMAT, tag.getTitle());
								mActionButton.setText(audio_title);
								Bitmap albumArt = tag.getImage();
								if(albumArt != null) {
									albumArtImageView.setImageBitmap(albumArt);
								}
								else {
									albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
								}
								updateMusicControls();
								Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.URL");
								if(currentSong.isLocal()) {
									i.setData(Uri.parse("file://" + currentSong.getFullUrl(false, true)));
								}
								else {
									i.setData(Uri.parse(currentSong.getFullUrl(true, true)));
								}
								i.putExtra("FileEntry", currentSong);
								startService(createExplicitFromImplicitIntent(i));
							}
						});
					}

					@Override
					public void audioMetadataFailed(AudioMetadataTag tag) {
						// On failure the song plays anyway, and the title keeps the display name
						// set above.
						Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.URL");
						if(currentSong.isLocal()) {
							i.setData(Uri.parse("file://" + currentSong.getFullUrl(false, true)));
						}
						else {
							i.setData(Uri.parse(currentSong.getFullUrl(true, true)));
						}
						i.putExtra("FileEntry", currentSong);
						startService(createExplicitFromImplicitIntent(i));
					}

				}, currentSong, ThumbnailScaleType.TST_CenterCrop);
				// Stored so that onBackPressed can cancel the task if the screen is left before it
				// finishes.
				synchronized(tasks) {
					tasks.add(task);
				}

				// The task gets a null device when isLocal() reports true, and the SDK's current
				// device otherwise.
				if(isLocal()) {
					task.execute(new Device[] {null});
				}
				else {
					task.execute(new Device[] {WearableSDK.getInstance().getCurrentDevice()});
				}
			}
		}
		// The item actions (the parent's) act on this screen's list, whichever way it came.
		AbstractConnectItemActivity.collection = collection;



		// Only drags by the user send SEEK. The setProgress calls in updateMusicControls arrive
		// with fromUser false, so they do not loop back to the service.
		seekBar = (SeekBar) findViewById(R.id.seek_music_song_detail);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.SEEK");
					// The progress is in the same unit as the bar's max, which updateMusicControls
					// sets from getCurrentDuration.
					i.putExtra("SeekData", progress);
					startService(createExplicitFromImplicitIntent(i));
				}

			}
		});
		// Only the toggle is sent from here. The play or pause icon changes on the next
		// updateMusicControls, at the latest on the next poll while something plays.
		playPauseButton = (ImageButton) findViewById(R.id.btn_music_song_detail_play_pause);
		playPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("SDIN", "playPauseButton");
				startService(createExplicitFromImplicitIntent(new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.TOGGLE_PLAYBACK")));
			}
		});
		rewindButton = (ImageButton) findViewById(R.id.btn_music_song_detail_rewind);
		rewindButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("SDIN", "rewindButton");
				// REWIND and SKIP are left to the service. A change of song shows up here when
				// updateMusicControls finds a new index for the now-playing entry.
				startService(createExplicitFromImplicitIntent(new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.REWIND")));
			}
		});
		forwardButton = (ImageButton) findViewById(R.id.btn_music_song_detail_fast_forward);
		forwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("SDIN", "forwardButton");
				startService(createExplicitFromImplicitIntent(new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.SKIP")));
			}
		});
	}

	protected void onMusicListLoaded(List<AudioMetadataTag> musicList) {
		// do nothing
	}

	/**
	 * A song of the music library as an entry on the current drive, under the library's /hack/
	 * path, tagged with the song's name and artist.
	 */
	private static FileEntry libraryEntry(SongData song) {
		// For the artist Ann and the song Blue, the path is /hack/Ann/Blue.
		String path = "/hack/" + song.getArtistName() + "/" + song.getSongName();
		FileEntry entry = new FileEntry();
		// Needs a current device on the SDK, whose hardware manager's device name becomes the
		// drive part of the URL.
		entry.setFullUrl(WearableSDK.getInstance().getCurrentDevice().getHardwareManager().getDeviceName(), path, false, false);
		// The tag gets the path, the song name as title and the artist name. The last two values
		// are null, so no artwork comes from it.
		entry.setAudioMetadata(new AudioMetadataTag(path, song.getSongName(), song.getArtistName(), null, null));
		return entry;
	}

	/**
	 * The songs of a playlist or an album as the player's collection; it is also the list the item
	 * actions act on.
	 */
	private static FileEntryCollection libraryCollection(String name, List<SongData> songs) {
		// One entry per song, in list order. An empty song list gives an empty collection.
		ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
		for (SongData song : songs) {
			entries.add(libraryEntry(song));
		}
		// Sets the parent's field and returns the same object. onCreate then stores it in this
		// class's static field as well.
		AbstractConnectItemActivity.collection = new FileEntryCollection(name, entries);
		return AbstractConnectItemActivity.collection;
	}

	/**
	 * Sends QUEUE for each entry after currentItem, going round the list until the next entry is
	 * stopItem, one recursive call per entry. With four songs started at index 2, it queues 3,
	 * then 0 and 1, and stops when 2 comes round.
	 */
	private void continueMetadataLoadFrom(FileEntry currentItem, final FileEntry stopItem) {
		final int index = collection.getFiles().indexOf(currentItem);
		// An entry that is not in the list queues nothing.
		if(index == -1) {
			return;
		}
		int newIndex = index + 1;
		if(newIndex >= collection.getFiles().size()) {
			newIndex = 0;
		}
		FileEntry nextItem = collection.getFiles().get(newIndex);
		// The stop test compares references, so a one-song list stops here without queueing.
		if(nextItem == stopItem) {
			return;
		}
		Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.QUEUE");
		if(nextItem.isLocal()) {
			i.setData(Uri.parse("file://" + nextItem.getFullUrl(false, true)));
		}
		else {
			i.setData(Uri.parse(nextItem.getFullUrl(true, true)));
		}
		// In the four-song example with currentIndex 2, entries 0 and 1 carry SeekBack with their
		// own index and entry 3 carries none.
		if(newIndex < currentIndex) {
			i.putExtra("SeekBack", newIndex);
		}
		i.putExtra("FileEntry", nextItem);
		startService(createExplicitFromImplicitIntent(i));
		continueMetadataLoadFrom(nextItem, stopItem);
	}

	@Override
	public void onBackPressed () {
		// super finishes the screen first; the cleanup after it still runs in this call.
		super.onBackPressed();
		synchronized(tasks) {
			for(AudioMetadataTask task : tasks) {
				task.cancel(true);
			}
			tasks.clear();
		}
		// If the SDK reports a current device that has lost its connection, the downloads screen
		// is opened. With no device at all, this step is skipped.
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null && !device.isConnected()) {
			launchMyDownloads();
		}
	}

	private void launchMyDownloads() {	
		// Started from this screen's context, as the screen itself is finishing.
		Intent launchMyDownloadsIntent = new Intent(ConnectMusicSongDetailActivity.this, ConnectMyDownloadsActivity.class);
		startActivity(launchMyDownloadsIntent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics events mark each start and stop of the player screen.
		LocalyticsConstants.engage(ConnectMusicSongDetailActivity.this,
				"music_player_opened");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalyticsConstants.engage(ConnectMusicSongDetailActivity.this,
				"music_player_closed");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The controls are refreshed right away on resume, without waiting for a poll, which only
		// happens while something plays.
		updateMusicControls();
		// The session, screen tag and upload go out only when the user has data sharing on.
		if (LocalyticsConstants.isDataSharingOn) {
			Localytics.openSession();
			Localytics.tagScreen("Music Player");
			Localytics.upload();
		}
	}

	@Override
	protected void onDestroy() {
		unbindService(serviceConnection);
		// Unbinding does not call onServiceDisconnected, so the polling is stopped here.
		if(musicThread != null) {
			musicThread.interrupt();
		}
		// The receiver is unregistered before super.onDestroy, while the application context is
		// still in hand.
		LocalBroadcastManager.getInstance(getApplicationContext())
		.unregisterReceiver(musicCloseReceiver);
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wfd_music_detail_menu, menu);
		// Returning true shows the inflated menu.
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The repeat and shuffle icons mirror the service's flags and are left as they are while
		// unbound. Every item gets the app font either way.
		super.onPrepareOptionsMenu(menu);

		MenuItem repeatString;
		repeatString = menu.findItem(R.id.menu_music_songDetail_repeat);
		ConnectUIFactory.applyFontToMenuItem(repeatString);
		if(mMusicService != null) {
			if(mMusicService.isRepeat()) {
				repeatString.setIcon(R.drawable.wfd_music_repeat_red);
			}
			else {
				repeatString.setIcon(R.drawable.wfd_music_repeat_black);
			}
		}
		repeatString = menu.findItem(R.id.menu_music_songDetail_repeatOff);
		ConnectUIFactory.applyFontToMenuItem(repeatString);
		repeatString = menu.findItem(R.id.menu_music_songDetail_repeatSong);
		ConnectUIFactory.applyFontToMenuItem(repeatString);
		repeatString = menu.findItem(R.id.menu_music_songDetail_repeatArtist);
		ConnectUIFactory.applyFontToMenuItem(repeatString);

		MenuItem shuffleString;
		shuffleString = menu.findItem(R.id.menu_music_songDetail_shuffle);
		ConnectUIFactory.applyFontToMenuItem(shuffleString);
		if(mMusicService != null) {
			if(mMusicService.isShuffle()) {
				shuffleString.setIcon(R.drawable.wmd_music_shuffle_white);
			}
			else {
				shuffleString.setIcon(R.drawable.wmd_music_shuffle_black);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		// The Handler is made on the UI thread, so the delayed invalidateOptionsMenu calls run
		// there.
		final Handler handler = new Handler();
		switch (item.getItemId()) {
		case R.id.menu_music_songDetail_repeatArtist:
			startService(createExplicitFromImplicitIntent(new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.REPEAT_FOLDER")));
			// The menu is rebuilt a second after the intent is sent, so that onPrepareOptionsMenu
			// reads the repeat flag again.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			}, 1000);
			retval = true;
			break;
		case R.id.menu_music_songDetail_repeatOff:
			startService(createExplicitFromImplicitIntent(new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.REPEAT_OFF")));
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			}, 1000);
			retval = true;
			break;
		case R.id.menu_music_songDetail_repeatSong:
			startService(createExplicitFromImplicitIntent(new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.REPEAT_SONG")));
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			}, 1000);
			retval = true;
			break;
		case R.id.menu_music_songDetail_shuffle:
			// Shuffle is flipped from the service's current flag. While unbound nothing is sent,
			// but the item still counts as handled.
			if(mMusicService != null) {
				startService(createExplicitFromImplicitIntent(new Intent(mMusicService.isShuffle()
						? "com.valtalix.connect.ui.devicebrowser.music.service.action.SHUFFLE_OFF"
						: "com.valtalix.connect.ui.devicebrowser.music.service.action.SHUFFLE_ON")));
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						invalidateOptionsMenu();
					}
				}, 1000);
			}
			retval = true;
			break;
		default:
			// Items not handled here go to the parent's menu handling.
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}

	/**
	 * Wakes each second and posts updateMusicControls to the UI thread only while the service has
	 * something playing, so an idle screen keeps what was last drawn.
	 */
	private class MusicThread extends Thread {
		public void run() {

			while(!interrupted()) {
				if(mMusicService != null && mMusicService.hasNowPlaying()) {
					runOnUiThread(new Runnable() {
						public void run() { 
							updateMusicControls(); 
						} 
					});
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					// the interrupt flag is cleared by the exception, so stop here
					return;
				}
			}
		}
	}

	@Override
	protected int getCurrentItemIndex() {
		return currentIndex;
	}

	@Override
	protected void actionComplete(boolean remove, String newName) {
		if(newName != null) {
			FileEntry item = collection.getFiles().get(getCurrentItemIndex());
			int index = newName.lastIndexOf('.');
			if(index == -1) {
				item.setDisplayName(newName);
				item.setExtension("");
			}
			else {
				item.setDisplayName(newName.substring(0, index));
				item.setExtension(newName.substring(index));
			}
			// The service plays its own copies of the entries: it is handed the renamed one and the
			// queue after it, as after a delete.
			startService(createExplicitFromImplicitIntent(new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.STOP")));
			Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.URL");
			i.setData(Uri.parse(item.isLocal() ? "file://" + item.getFullUrl(false, true) : item.getFullUrl(true, true)));
			i.putExtra("FileEntry", item);
			startService(createExplicitFromImplicitIntent(i));
			// The renamed entry restarts, and every other song is queued after it, as in onCreate.
			continueMetadataLoadFrom(item, item);
			AudioMetadataTag tag = item.getAudioMetadata(true);
			if(tag != null) {
				String audio_title = getString(R.string.audio_title);
				audio_title = audio_title.replace(TITLE_FORMAT, tag.getTitle());
				mActionButton.setText(audio_title);
			}
			else {
				String audio_title = getString(R.string.audio_title);
				audio_title = audio_title.replace(TITLE_FORMAT, item.getDisplayName());
				mActionButton.setText(audio_title);
			}
		}
		else {
			if(remove) {
				// STOP is sent before the entry is removed, so the service does not keep playing
				// the deleted song.
				startService(createExplicitFromImplicitIntent(new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.STOP")));
				FileEntry item = collection.getFiles().get(getCurrentItemIndex());
				// The list is changed in place. The static collection and the parent's field were
				// set to the same object, so the parent sees the change too.
				collection.getFiles().remove(item);
				if(collection.getFiles().size() == 0) {
					onBackPressed();
				}
				else {
					// the removed song may have been the last one in the list
					if(currentIndex >= collection.getFiles().size()) {
						// Otherwise the index is kept, so the next song moves into the freed slot.
						// With three songs and index 2 deleted, the size becomes 2 and the index
						// wraps to 0.
						currentIndex = 0;
					}
					final FileEntry currentSong = collection.getFiles().get(currentIndex);
					AudioMetadataTag tag = currentSong.getAudioMetadata(true);
					if(tag != null) {
						String audio_title = getString(R.string.audio_title);
						audio_title = audio_title.replace(TITLE_FORMAT, tag.getTitle());
						mActionButton.setText(audio_title);
						Bitmap image = tag.getImage();
						if(image == null) {
							image = currentSong.getThumbnail(albumArtImageView.getWidth(), albumArtImageView.getHeight(), ThumbnailScaleType.TST_CenterCrop);
						}
						if(image != null) {
							albumArtImageView.setImageBitmap(image);
						}
						else {
							albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
						}
						Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.URL");
						if(currentSong.isLocal()) {
							i.setData(Uri.parse("file://" + currentSong.getFullUrl(false, true)));
						}
						else {
							i.setData(Uri.parse(currentSong.getFullUrl(true, true)));
						}
						i.putExtra("FileEntry", currentSong);
						startService(createExplicitFromImplicitIntent(i));

						continueMetadataLoadFrom(currentSong, currentSong);
					}
					else {
						String audio_title = getString(R.string.audio_title);
						audio_title = audio_title.replace(TITLE_FORMAT, currentSong.getDisplayName());
						mActionButton.setText(audio_title);
						// Unlike the single-song path in onCreate, both callbacks here play the
						// song and queue the rest of the list.
						AudioMetadataTask task = new AudioMetadataTask(new IAudioMetadataTaskHandler() {

							@Override
							public void audioMetadataSuccessful(final AudioMetadataTag tag) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										String audio_title = getString(R.string.audio_title);
										audio_title = audio_title.replace(TITLE_FORMAT, tag.getTitle());
										mActionButton.setText(audio_title);
										Bitmap albumArt = tag.getImage();
										if(albumArt != null) {
											albumArtImageView.setImageBitmap(tag.getImage());
										}
										else {
											albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
										}
										updateMusicControls();
										Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.URL");
										if(currentSong.isLocal()) {
											i.setData(Uri.parse("file://" + currentSong.getFullUrl(false, true)));
										}
										else {
											i.setData(Uri.parse(currentSong.getFullUrl(true, true)));
										}
										i.putExtra("FileEntry", currentSong);
										startService(createExplicitFromImplicitIntent(i));

										continueMetadataLoadFrom(currentSong, currentSong);
									}
								});
							}

							@Override
							public void audioMetadataFailed(AudioMetadataTag tag) {
								Intent i = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.URL");
								if(currentSong.isLocal()) {
									i.setData(Uri.parse("file://" + currentSong.getFullUrl(false, true)));
								}
								else {
									i.setData(Uri.parse(currentSong.getFullUrl(true, true)));
								}
								i.putExtra("FileEntry", currentSong);
								startService(createExplicitFromImplicitIntent(i));
								continueMetadataLoadFrom(currentSong, currentSong);
							}

						}, currentSong, ThumbnailScaleType.TST_CenterCrop);
						// Stored so that onBackPressed can cancel the load.
						synchronized(tasks) {
							tasks.add(task);
						}

						if(isLocal()) {
							task.execute(new Device[] {null});
						}
						else {
							task.execute(new Device[] {WearableSDK.getInstance().getCurrentDevice()});
						}
					}
				}
			}
		}
	}

	@Override
	protected int getShareErrorStringResource() {
		// These resource getters give song-specific wording for the parent's share, download,
		// delete, upload, copy and rename messages. Where plural is passed, it picks the form for
		// several items.
		return R.string.device_share_song_error;
	}

	@Override
	protected int getDownloadSpaceErrorStringResource(boolean plural) {
		return (plural) ? R.string.device_download_space_song_error_plural : R.string.device_download_space_song_error_single;
	}

	@Override
	protected int getDownloadShareSpaceErrorStringResource(boolean plural) {
		return (plural) ? R.string.device_share_space_song_error_plural : R.string.device_share_space_song_error_single;
	}

	@Override
	protected int getDownloadProgressStringResource(boolean plural) {
		return (plural) ? R.string.device_download_progress_song_plural : R.string.device_download_progress_song_single;
	}

	@Override
	protected int getDownloadFailedStringResource(boolean plural) {
		return (plural) ? R.string.device_download_song_error_plural : R.string.device_download_song_error_single;
	}

	@Override
	protected int getDownloadCompleteStringResource(boolean plural) {
		return (plural) ? R.string.device_download_complete_song_plural : R.string.device_download_complete_song_single;
	}

	@Override
	protected int getDownloadCompleteCheckStringResource(boolean plural) {
		return (plural) ? R.string.device_download_delete_song_plural : R.string.device_download_delete_song_single;
	}

	@Override
	protected int getDeleteProgressStringResource(boolean plural) {
		return (plural) ? R.string.device_delete_progress_song_plural : R.string.device_delete_progress_song_single;
	}

	@Override
	protected int getDeleteFailedStringResources(boolean plural) {
		return (plural) ? R.string.device_delete_song_error_plural : R.string.device_delete_song_error_single;
	}

	@Override
	protected int getUploadSpaceErrorStringResource(boolean plural) {
		return (plural) ? R.string.device_upload_space_song_error_plural : R.string.device_upload_space_song_error_single;
	}

	@Override
	protected int getCopySpaceErrorStringResource(boolean plural) {
		return (plural) ? R.string.device_copy_space_song_error_plural : R.string.device_copy_space_song_error_single;
	}

	@Override
	protected int getRenameProgressStringResource() {
		return R.string.device_rename_song_progress;
	}

	@Override
	protected int getRenameFailedStringResource() {
		return R.string.device_rename_song_error;
	}

	@Override
	protected int getDeleteMessageStringResource(boolean plural) {
		return (plural) ? R.string.device_delete_message_song_plural : R.string.device_delete_message_song_single;
	}

	/**
	 * Draws the controls from the service while it has something playing. Otherwise it draws the
	 * picked entry of collection, or placeholders when none is picked.
	 */
	private void updateMusicControls() {
		int playIconResource = R.drawable.wfd_music_play;
		if(mMusicService != null && mMusicService.hasNowPlaying()) {
			playPauseButton.setImageResource(mMusicService.isPlaying() ? R.drawable.wfd_music_pause : playIconResource);
			progressTextView.setText(ConnectActivityMusicHandler.formattedMilliSeconds(mMusicService.getCurrentProgress()));
			seekBar.setProgress(mMusicService.getCurrentProgress());
			// The duration is cast to int for the bar, and the same value feeds the duration text.
			seekBar.setMax((int)mMusicService.getCurrentDuration());
			durationTextView.setText(ConnectActivityMusicHandler.formattedMilliSeconds(mMusicService.getCurrentDuration()));
			songTitleTextView.setText(mMusicService.getCurrentTitle());
			artistNameTextView.setText(mMusicService.getCurrentArtist());
			// Refresh title and artwork when the playing song has changed
			int newIndex = collection.getFiles().indexOf(mMusicService.getNowPlaying());
			if(newIndex != -1 && newIndex != currentIndex) {
				currentIndex = newIndex;
				FileEntry item = mMusicService.getNowPlaying();
				AudioMetadataTag tag = item.getAudioMetadata(true);
				if(tag != null && tag.getImage() != null) {
					String audio_title = getString(R.string.audio_title);
					audio_title = audio_title.replace(TITLE_FORMAT, tag.getTitle());
					Bitmap image = tag.getImage();
					if(image == null) {
						image = mMusicService.getNowPlaying().getThumbnail(albumArtImageView.getWidth(), albumArtImageView.getHeight(),
								ThumbnailScaleType.TST_CenterCrop);
					}
					if(image != null) {
						albumArtImageView.setImageBitmap(image);
					}
					else {
						albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
					}
					mActionButton.setText(audio_title);
				}
				else {
					String audio_title = getString(R.string.audio_title);
					audio_title = audio_title.replace(TITLE_FORMAT, item.getDisplayName());
					albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
					mActionButton.setText(audio_title);
					// The title already comes from the display name. The task only fetches the
					// artwork, and only on success; the default art stays otherwise.
					AudioMetadataTask task = new AudioMetadataTask(new IAudioMetadataTaskHandler() {

						@Override
						public void audioMetadataSuccessful(final AudioMetadataTag tag) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Bitmap albumArt = tag.getImage();
									if(albumArt != null) {
										albumArtImageView.setImageBitmap(albumArt);
									}
									else {
										albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
									}
								}
							});
						}

						@Override
						public void audioMetadataFailed(AudioMetadataTag tag) {
							albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);

						}

					}, item, ThumbnailScaleType.TST_CenterCrop);
					synchronized(tasks) {
						tasks.add(task);
					}

					if(isLocal()) {
						task.execute(new Device[] {null});
					}
					else {
						task.execute(new Device[] {WearableSDK.getInstance().getCurrentDevice()});
					}
				}
			}
		}
		else {
			// Nothing playing but a song picked: times show 0:00, and the title and artist come
			// from the entry's tag when it has artwork. Otherwise the artwork is loaded in the
			// background.
			if(currentIndex != -1 && collection != null) {
				FileEntry item = collection.getFiles().get(currentIndex);
				playPauseButton.setImageResource(R.drawable.wfd_music_play);
				progressTextView.setText("0:00");
				durationTextView.setText("0:00");
				AudioMetadataTag tag = item.getAudioMetadata(true);
				if(tag != null && tag.getImage() != null) {
					songTitleTextView.setText(tag.getTitle());
					artistNameTextView.setText(tag.getArtist());
					Bitmap image = tag.getImage();
					if(image == null) {
						image = item.getThumbnail(albumArtImageView.getWidth(), albumArtImageView.getHeight(),
								ThumbnailScaleType.TST_CenterCrop);
					}
					if(image != null) {
						albumArtImageView.setImageBitmap(image);
					}
					else {
						albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
					}
				}
				else {
					albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
					AudioMetadataTask task = new AudioMetadataTask(new IAudioMetadataTaskHandler() {

						@Override
						public void audioMetadataSuccessful(final AudioMetadataTag tag) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Bitmap albumArt = tag.getImage();
									if(albumArt != null) {
										albumArtImageView.setImageBitmap(albumArt);
									}
									else {
										albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
									}
								}
							});
						}

						@Override
						public void audioMetadataFailed(AudioMetadataTag tag) {
						}

					}, item, ThumbnailScaleType.TST_CenterCrop);
					synchronized(tasks) {
						tasks.add(task);
					}

					if(isLocal()) {
						task.execute(new Device[] {null});
					}
					else {
						task.execute(new Device[] {WearableSDK.getInstance().getCurrentDevice()});
					}
				}
				seekBar.setProgress(0);
			}
			else {
				// No song picked: the fixed placeholder texts and the default art are shown.
				playPauseButton.setImageResource(R.drawable.wfd_music_play);
				progressTextView.setText("0:00");
				durationTextView.setText("0:00");
				albumArtImageView.setImageResource(R.drawable.wmd_album_art_default);
				songTitleTextView.setText("No Song");
				artistNameTextView.setText("No Artist");
				seekBar.setProgress(0);
			}
		}
	}
}
