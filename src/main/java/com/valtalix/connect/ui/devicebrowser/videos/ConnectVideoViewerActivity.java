/*
 * Plays videos from a collection of file entries full-screen, moves to the next entry when one
 * ends, and offers casting to devices found by WhisperPlay and Google Cast discovery. onCreate
 * sets up the window, the action bar and the player, then starts both discovery mechanisms. Their
 * listeners keep the shared CastHelper.mDeviceList current and refresh the options menu and the
 * device prompt. The playback position comes from the "position" extra into mCurrentPosition, is
 * applied by seekTo in onResume and is saved again in onPause. Static fields let other screens
 * supply the collection (videos) and read playback state (mVideoView, isPlayingVideo). Rename and
 * delete results arrive through actionComplete, which updates the current entry and then either
 * restarts playback or closes the screen.
 */
package com.valtalix.connect.ui.devicebrowser.videos;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import com.lorberia.sdk.impl.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.google.android.gms.cast.CastDevice;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.localytics.android.Localytics;
import com.valtalix.connect.R;
import com.valtalix.connect.cast.CastHelper;
import com.valtalix.connect.cast.CastHomeActivity;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectItemActivity;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.valtalix.connect.ui.widget.AmazonPromoDialogFragment;
import com.valtalix.connect.ui.widget.AmazonTVDialogFragment;
import com.valtalix.connect.ui.widget.ConnectBadFoldernameDialogFragment;
import com.valtalix.connect.ui.widget.video.MediaController;
import com.valtalix.connect.ui.widget.video.VideoView;
import com.valtalix.connect.video.ConnectMediaPlayer;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the base item screen with the current index, video-specific message resources and an
 * actionComplete override for rename and delete results.
 */
public class ConnectVideoViewerActivity extends AbstractConnectItemActivity {
	public static final String COLLECTION = "com.valtalix.connect.COLLECTION";
	public static final String INDEX = "com.valtalix.connect.INDEX";
	/**
	 * Static so code outside this activity can reach the player; isPlayingVideo is set true when a
	 * player starts and false in onPause and onDestroy.
	 */
	public static VideoView mVideoView;
	public static boolean isPlayingVideo = false;
	/**
	 * When non-null at onCreate, this collection replaces the base class's collection; a
	 * COLLECTION extra, if present, overwrites it first.
	 */
	public static FileEntryCollection videos = null;
	private static final String TAG = ConnectVideoViewerActivity.class.getSimpleName();
	public static boolean isVideoInBackground = false;

	private Button mActionBarButton = null;
	private MediaController mMediaController;
	private View mBufferingIndicator;
	/**
	 * Position in collection.getFiles() of the entry being played; it stays -1 unless videos
	 * supplies a collection, and each completed video advances it.
	 */
	private int mItemIndex = -1;

	private boolean mFullScreen = false;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Playback position saved by onPause and restored with seekTo in onResume;
	 * startVideoPlayerIfReady seeds it from position.
	 */
	private long mCurrentPosition = 0;
	boolean isFirstClick = true;

	private Button mDevicesButton = null;
	private DiscoveryController mDiscoveryController = null;

	/**
	 * Start offset read from the intent's "position" extra, defaulting to 0 when absent.
	 */
	private long position = 0;

	// Tracks WhisperPlay (Amazon Fling) players appearing and disappearing
	private DiscoveryController.IDiscoveryListener mDiscovery = new DiscoveryController.IDiscoveryListener() {
		@Override
		public void playerDiscovered(RemoteMediaPlayer device) {
			// A device already listed, or one that isDuplicateDevice matches, is removed and then
			// re-added, so the list holds the newer object; the add below runs in both cases.
			if (!CastHelper.mDeviceList.contains(device)
					&& !CastHelper.isDuplicateDevice(device)) {
				Log.i(TAG, "Adding Device:" + device.getName());
			} else {
				CastHelper.mDeviceList.remove(device);
				Log.i(TAG, "Updating Device:" + device.getName());
			}
			CastHelper.mDeviceList.add(device);
			showCastDeviceAlert();
			// The menu refresh goes through runOnUiThread so it runs on the UI thread, whichever
			// thread delivers the callback.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}

		@Override
		public void playerLost(RemoteMediaPlayer device) {
			if (CastHelper.mDeviceList.contains(device)
					|| CastHelper.isDuplicateDevice(device)) {
				Log.i(TAG, "Removing Device:" + device.getName());
				// Losing the selected device detaches the shared status listener and clears the
				// selection, so setCastButton then takes its no-device-selected branch.
				if (device.equals(CastHelper.mCurrentDevice)
						&& CastHelper.mListener != null) {
					device.removeStatusListener(CastHelper.mListener);
					CastHelper.mCurrentDevice = null;
				}
				CastHelper.mDeviceList.remove(device);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}
		}

		@Override
		public void discoveryFailure() {
			Log.e(TAG, "Discovery Failure");
		}
	};

	// Tracks Google Cast routes appearing and disappearing
	private MediaRouter.Callback mCastCallback = new MediaRouter.Callback() {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			// The cast device is rebuilt from the route's extras bundle and can come back null,
			// which is why the log in the add branch checks for null.
			CastDevice device = CastDevice.getFromBundle(route.getExtras());
			if (!CastHelper.mDeviceList.contains(device)
					&& !CastHelper.isDuplicateDevice(device)) {
				if (device != null) {
					Log.i(TAG, "Adding Device:" + device.getFriendlyName());
				}
			} else {
				CastHelper.mDeviceList.remove(device);
				Log.i(TAG, "Updating Device:" + device.getFriendlyName());
			}
			CastHelper.mDeviceList.add(device);
			showCastDeviceAlert();
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			CastDevice device = CastDevice.getFromBundle(route.getExtras());
			if (CastHelper.mDeviceList.contains(device)
					|| CastHelper.isDuplicateDevice(device)) {
				Log.i(TAG, "Removing Device:" + device.getFriendlyName());
				// Unlike playerLost, no status listener is removed here; the selection is cleared
				// only when a shared listener exists.
				if (device.equals(CastHelper.mCurrentDevice)
						&& CastHelper.mListener != null) {
					CastHelper.mCurrentDevice = null;
				}
				CastHelper.mDeviceList.remove(device);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// IMMERSIVE_STICKY exists only from KitKat, so earlier versions only keep the layout
		// stable and hide the navigation bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.wfd_video_background));
		setContentView(R.layout.wfd_video_viewer_activity);
		
		// Tapping the devices button hands the current entry to the cast screen through castVideo.
		mDevicesButton = (Button) findViewById(R.id.devices_available);
		mDevicesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				castVideo();
				
			}
		});

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
				R.layout.wfd_actionbar_left_right_title_custom_view, null);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.wfd_actionbar_background)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actionBar.setElevation(0);
		}

		mActionBarButton = (Button) actionBarLayout
				.findViewById(R.id.btn_action_bar_back);
		mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		mActionBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mActionBarButton.setBackground(new ColorDrawable(getResources()
				.getColor(android.R.color.transparent)));

		TextView textView = (TextView) actionBarLayout
				.findViewById(R.id.txt_action_bar_right_title);
		textView.setTypeface(ConnectUIFactory.getRegularTypeface());
		textView.setText(R.string.emptyContentDescription);

		Bundle args = getIntent().getExtras();
		if (getIntent().hasExtra(COLLECTION)) {
			videos = getIntent().getParcelableExtra(COLLECTION);
		}
		position = getIntent().getLongExtra("position", 0);
		// The launching screen fills this static (or passes the COLLECTION extra) before starting the activity. When it is set, the
		// item index comes from the INDEX extra.
		if (videos != null) {
			collection = videos;
			// INDEX is read from the extras bundle; if the key is absent, getInt returns 0 and the
			// first entry plays.
			mItemIndex = args.getInt(ConnectVideoViewerActivity.INDEX);
			FileEntry fx = collection.getFiles().get(mItemIndex);
			mActionBarButton.setText(fx.getDisplayName() + fx.getExtension());
		}
		// Without a collection the screen closes; the null checks that follow keep the rest of
		// onCreate from touching it.
		if (collection == null) {
			onBackPressed();
			finish();
		}

		if (collection != null) {
			FileEntry file = collection.getFiles().get(mItemIndex);
			mActionBarButton.setText(file.getDisplayName() + file.getExtension());
		} else {
			finish();
		}

		mBufferingIndicator = findViewById(R.id.buffering_indicator);
		mCurrentPosition = 0;

		startVideoPlayerIfReady();

		// Launch the Amazon-branded message if it hasn't been launched yet.
        if (!ConnectUIFactory.isAmazonVideoPromoShown()) {
            final AmazonPromoDialogFragment alert = AmazonPromoDialogFragment
                    .newInstance(new AmazonPromoDialogFragment.AmazonPromoDialogFragmentCallback()
                    {
                        public void onDismiss()
                        {
                            ConnectUIFactory.setAmazonVideoPromoShown();
                        }
                    });

            alert.show(getFragmentManager().beginTransaction(),ConnectBadFoldernameDialogFragment.FRAG_TAG);
        }
        
        // Counts one more video played and starts the viewing timer, which onStop stops.
        LocalyticsConstants.VIDEOS_SUMMARY_VALUE.NO_OF_VIDEOS_PLAYED_RAW++;
		LocalyticsConstants.VIDEOS_SUMMARY_VALUE.startTimer();
        
     // Start WhisperPlay discovery component
        CastHelper.mController = new DiscoveryController(this);
        // The controller is also kept in a field, so onDestroy stops this activity's controller
        // even if CastHelper.mController is later replaced.
        mDiscoveryController = CastHelper.mController;
        CastHelper.mController.start("amzn.thin.pl", mDiscovery);
        
     // Start GoogleCast discovery component
        CastHelper.mCastManager = VideoCastManager.initialize(this, "CC1AD845", CastHelper.class, null);
        CastHelper.mCastManager.enableFeatures(31);

        // add a MediaRouter callback for discovery
        CastHelper.mMediaRouter = MediaRouter.getInstance(this);
        // CALLBACK_FLAG_REQUEST_DISCOVERY makes the router actively scan for routes matching the
        // cast manager's selector while this callback stays registered.
        CastHelper.mMediaRouter.addCallback(CastHelper.mCastManager.getMediaRouteSelector(), mCastCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        
        // The picker adapter wraps a copy of the device list, so it shows only the devices known
        // at this moment.
        CastHelper.mPickerAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, new ArrayList<Object>(CastHelper.mDeviceList));
        
        // If a cast device is already selected on entry, playback is handed straight to the cast
        // screen.
        if(CastHelper.mCurrentDevice != null && collection != null)
        {
        	castVideo();
        }
        
	}

	/**
	 * Builds a fresh MediaController and starts the entry at mItemIndex from its local path or its
	 * full URL; the completion listener calls this again for each following entry.
	 */
	private void startVideoPlayerIfReady() {
		isPlayingVideo = true;
		if (collection != null) {
			FileEntry file = collection.getFiles().get(mItemIndex);

			mMediaController = new MediaController(this);
			mMediaController.setInstantSeeking(true);
			mVideoView = (VideoView) findViewById(R.id.video_view);
			mVideoView.setMediaController(mMediaController);
			mVideoView.setMediaBufferingIndicator(mBufferingIndicator);
			if (file.isLocal()) {
				mVideoView.setVideoPath(file.getPath());
			} else {
				mVideoView
						.setVideoPath(file.getFullUrl(true, true));
			}
			mVideoView.setFocusable(true);
			mVideoView.setFocusableInTouchMode(true);
			mVideoView.requestFocus();
			mVideoView.start();
			
			// mCurrentPosition takes the start offset here, and the player seeks to it in
			// onResume, which runs after onCreate.
			mCurrentPosition = position;
			final FrameLayout layout = (FrameLayout) findViewById(R.id.activity_content);
			// A tap toggles the bars first, while mMediaController still reports its old state,
			// and then toggles the controls.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleActionBarMode();
					mVideoView.toggleControls();
					mVideoView.requestFocus();
					layout.requestFocus();
				}
			});
			layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			// Play the next video in the collection, or close when the last one ends
			mVideoView
					.setOnCompletionListener(new ConnectMediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(ConnectMediaPlayer mp) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The index advances before the bound check. With 3 files,
									// finishing index 1 plays index 2; finishing index 2 makes the
									// index 3, which fails the check and closes the screen.
									if (++mItemIndex < collection.getFiles()
											.size()) {
										startVideoPlayerIfReady();
									} else {
										finish();
									}
								}
							});
						}
					});
		}
	}

	/**
	 * Runs before mVideoView.toggleControls, so isShowing gives the state before the tap. If the
	 * controls are showing, they are about to hide and the background goes black. Otherwise the
	 * action bar and, when devices exist, the devices button appear. On KitKat and later both
	 * branches set the same flags.
	 */
	public void toggleActionBarMode() {
		View v = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (mMediaController.isShowing()) {
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				v.setBackgroundColor(Color.BLACK);
			} else {
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				v.setBackgroundColor(getResources().getColor(
						R.color.wfd_video_background));
				getActionBar().show();

				if(CastHelper.mDeviceList.size() > 0)
				{
					mDevicesButton.setVisibility(View.VISIBLE);
				}
				// Hide the action bar and devices button again after a delay
				Thread th = new Thread(
						new Runnable() {
							@Override
							public void run() {
								mDevicesButton.setVisibility(View.GONE);
								getActionBar().hide();
							}
						});
				
				Handler mHandler = new Handler();
				mHandler.postDelayed(th, 4000);
			}
		} else {
			// Below KitKat, the hiding branch adds SYSTEM_UI_FLAG_FULLSCREEN, which also hides the
			// status bar.
			if (mMediaController.isShowing()) {
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				v.setBackgroundColor(Color.BLACK);
			} else {
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				v.setBackgroundColor(getResources().getColor(
						R.color.wfd_video_background));
				getActionBar().show();

				if(CastHelper.mDeviceList.size() > 0)
				{
					mDevicesButton.setVisibility(View.VISIBLE);
				}
				
				// Hide the action bar and devices button again after a delay
				Thread th = new Thread(
						new Runnable() {
							@Override
							public void run() {
								mDevicesButton.setVisibility(View.GONE);
								getActionBar().hide();
							}
						});
				
				Handler mHandler = new Handler();
				mHandler.postDelayed(th, 4000);
				
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mVideoView != null) {
			// Every configuration change rescales the video to the new window size.
			mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE);
		}

		// Landscape sets mFullScreen to false, which picks the branch that also hides the status
		// bar and paints the background black; portrait keeps the themed background.
		mFullScreen = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? false
				: true;
		View v = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!mFullScreen) {
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				v.setBackgroundColor(Color.BLACK);
			} else {
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				v.setBackgroundColor(getResources().getColor(
						R.color.wfd_video_background));
			}
		} else {
			if (!mFullScreen) {
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				v.setBackgroundColor(Color.BLACK);
			} else {
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				v.setBackgroundColor(getResources().getColor(
						R.color.wfd_video_background));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LocalyticsConstants.engage(this,"video_player_opened");
	}
	@Override
	protected void onStop() {
		super.onStop();
		LocalyticsConstants.engage(this,"video_player_closed");
		LocalyticsConstants.VIDEOS_SUMMARY_VALUE.stopTimer();
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		// A flag on CastHelper asks this screen to close when it comes back to the foreground;
		// super.onResume still runs afterwards, as the framework requires.
		if(CastHelper.backToLsView)
		{
			CastHelper.backToLsView = false;
			
			onBackPressed();
			
			finish();
		}
		super.onResume();
		
		setCastButton();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock is acquired on every resume and released in onPause if it is held.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "connect_video_lock");
		wakeLock.acquire();
		if (mVideoView != null) {
			// Resumes from the position saved in onPause, or from the start offset on the first
			// resume.
			mVideoView.seekTo(mCurrentPosition);
		}

		// Pause any active Music service first.
		Intent pauseIntent = new Intent(
				"com.valtalix.connect.ui.devicebrowser.music.service.action.PAUSE");
		// The pause action is sent as an explicit intent built by
		// createExplicitFromImplicitIntent.
		Intent explicitIntent = createExplicitFromImplicitIntent(pauseIntent);
		startService(explicitIntent);

		if (LocalyticsConstants.isDataSharingOn) {
			Localytics.openSession();
			Localytics.tagScreen("Video Player");
			Localytics.upload();
		}
	}

	@Override
	protected Intent createExplicitFromImplicitIntent(Intent implicitIntent) {
		Intent explicitIntent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			PackageManager pm = getPackageManager();
			List<ResolveInfo> resolveInfo = pm.queryIntentServices(
					implicitIntent, 0);
			if (null != resolveInfo && resolveInfo.size() == 1) {
				ResolveInfo serviceInfo = resolveInfo.get(0);

				String packageName = serviceInfo.serviceInfo.packageName;
				String className = serviceInfo.serviceInfo.name;
				ComponentName component = new ComponentName(packageName,
						className);
				explicitIntent = new Intent(implicitIntent);
				explicitIntent.setComponent(component);
			}
		} else {
			explicitIntent = implicitIntent;
		}
		return explicitIntent;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// onResume always assigns wakeLock, so it is non-null here.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		isPlayingVideo = false;
		if (mVideoView != null) {
			// The position is read before pausing so that onResume can seek back to it.
			mCurrentPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
			isVideoInBackground = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isPlayingVideo = false;
		// Stopping discovery and removing the router callback keeps the listeners from reaching
		// this destroyed activity.
		mDiscoveryController.stop();
		if (CastHelper.mMediaRouter != null) {
			CastHelper.mMediaRouter.removeCallback(mCastCallback);
		}
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void actionComplete(boolean remove, String newName) {
		// A non-null newName means a rename, and it is split at the last dot: "trip.part2.mp4"
		// gives display name "trip.part2" and extension ".mp4", while "trip" gives "trip" with an
		// empty extension.
		if (newName != null) {
			FileEntry item = collection.getFiles().get(getCurrentItemIndex());
			int lastIndex = newName.lastIndexOf('.');
			if (lastIndex == -1) {
				item.setDisplayName(newName);
				item.setExtension("");
			} else {
				item.setDisplayName(newName.substring(0, lastIndex));
				item.setExtension(newName.substring(lastIndex));
			}
			mActionBarButton.setText(item.getDisplayName()
					+ item.getExtension());

			// Playback restarts from the file path for local files, or else from the full URL,
			// which now carries the new name.
			mVideoView.setVideoPath(item.isLocal() ? item.getPath() : item.getFullUrl(true, true));
			mVideoView.requestFocus();
			mVideoView.start();
		} else {
			// With no new name and remove set, the current entry is dropped from the collection
			// and the screen closes; with neither, nothing happens.
			if (remove) {
				FileEntry item = collection.getFiles().get(
						getCurrentItemIndex());
				collection.getFiles().remove(item);
				onBackPressed();
			}
		}
	}

	@Override
	protected int getCurrentItemIndex() {
		return mItemIndex;
	}

	@Override
	protected int getShareErrorStringResource() {
		return R.string.device_share_video_error;
	}

	/**
	 * Each of these getters returns the plural string when multiple is true and the single one
	 * otherwise.
	 */
	@Override
	protected int getDownloadSpaceErrorStringResource(boolean multiple) {
		return multiple ? R.string.device_download_space_video_error_plural
				: R.string.device_download_space_video_error_single;
	}

	@Override
	protected int getDownloadShareSpaceErrorStringResource(boolean multiple) {
		return multiple ? R.string.device_share_space_video_error_plural
				: R.string.device_share_space_video_error_single;
	}

	@Override
	protected int getDownloadProgressStringResource(boolean multiple) {
		return multiple ? R.string.device_download_progress_video_plural
				: R.string.device_download_progress_video_single;
	}

	@Override
	protected int getDownloadFailedStringResource(boolean multiple) {
		return multiple ? R.string.device_download_video_error_plural
				: R.string.device_download_video_error_single;
	}

	@Override
	protected int getDownloadCompleteStringResource(boolean multiple) {
		return multiple ? R.string.device_download_complete_video_plural
				: R.string.device_download_complete_video_single;
	}

	@Override
	protected int getDownloadCompleteCheckStringResource(boolean multiple) {
		return multiple ? R.string.device_download_delete_video_plural
				: R.string.device_download_delete_video_single;
	}

	@Override
	protected int getDeleteProgressStringResource(boolean multiple) {
		return multiple ? R.string.device_delete_progress_video_plural
				: R.string.device_delete_progress_video_single;
	}

	@Override
	protected int getDeleteFailedStringResources(boolean multiple) {
		return multiple ? R.string.device_delete_video_error_plural
				: R.string.device_delete_video_error_single;
	}

	@Override
	protected int getCopySpaceErrorStringResource(boolean multiple) {
		return multiple ? R.string.device_copy_space_video_error_plural
				: R.string.device_copy_space_video_error_single;
	}

	@Override
	protected int getUploadSpaceErrorStringResource(boolean multiple) {
		return multiple ? R.string.device_upload_space_video_error_plural
				: R.string.device_upload_space_video_error_single;
	}

	@Override
	protected int getRenameProgressStringResource() {
		return R.string.device_rename_video_progress;
	}

	@Override
	protected int getRenameFailedStringResource() {
		return R.string.device_rename_video_error;
	}

	@Override
	protected int getDeleteMessageStringResource(boolean multiple) {
		return multiple ? R.string.device_delete_message_video_plural
				: R.string.device_delete_message_video_single;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wfd_video_viewer_menu, menu);
        setCastButton();
        return true;
    }
	
	/**
	 * Picks the devices button state on the UI thread. With no devices the button is hidden. With
	 * a selected device, a RemoteMediaPlayer gets the WhisperPlay icon and anything else gets the
	 * cast icon. With none selected, the icon depends on isAmazonTv().
	 */
	private void setCastButton() {
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				if(CastHelper.mDeviceList.size() > 0)
				{
					mDevicesButton.setVisibility(View.VISIBLE);
					if(CastHelper.mCurrentDevice != null)
					{
						if(CastHelper.mCurrentDevice instanceof RemoteMediaPlayer)
						{
							mDevicesButton.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ic_whisperplay_default_blue_light_24dp, 0, 0, 0);
						}
						else
						{
							mDevicesButton.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.cast_icon, 0, 0, 0);
						}
					}
					else
					{
						if(CastHelper.isAmazonTv())
						{
							mDevicesButton.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ic_whisperplay_default_light_24dp, 0, 0, 0);
						}
						else
						{
							mDevicesButton.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.cast_icon_off, 0, 0, 0);
						}
						
					}
				}
				else
				{
					mDevicesButton.setVisibility(View.GONE);;
				}
				
			}
		});
		
	}


    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening the options menu pauses playback. Nothing here resumes it. (Preparing it, which
        // an action bar does as the screen opens, does not.)
        if (mVideoView != null) {
            mVideoView.pause();
        }
        return super.onMenuOpened(featureId, menu);
    }
	
	private void castVideo()
	{
		// Stores the current entry in the shared CastHelper.mFileEntry, then opens
		// CastHomeActivity.
		FileEntry file = collection.getFiles().get(getCurrentItemIndex());
		Log.e(TAG, "video mFileEntry = " + file);
		if (file != null) {
			CastHelper.mFileEntry = file;
			Log.e(TAG, "video mFileEntry = " + CastHelper.mFileEntry);
		
			Intent intent = new Intent(this, CastHomeActivity.class);
			startActivity(intent);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
        case R.id.menu_device_browser_cast_video:
        	castVideo();
        	break;
	        default: {
	            // Other items go to the superclass, and its answer is returned.
	            retval = super.onOptionsItemSelected(item);
	            break;
	        }
        }

        return retval;
    }
    
    private void showCastDeviceAlert(){
    	
    	 // The shared atomic flag limits the device prompt: it is set after a successful show and
    	 // again on dismiss. If show throws, the flag stays unset and a later discovery tries
    	 // again.
    	 if (!CastHelper.mAmazonTvAlertShown.get())
         {
             final AmazonTVDialogFragment alert = AmazonTVDialogFragment
                     .newInstance(new AmazonTVDialogFragment.AmazonTVDialogFragmentCallback()
                     {
                         public void onDismiss()
                         {
                             CastHelper.mAmazonTvAlertShown.set(true);
                         }
                     });

             runOnUiThread( new Runnable(){
                 public void run()
                 {
                     try
                     {
                    	 alert.show(getFragmentManager().beginTransaction(),AmazonTVDialogFragment.FRAG_TAG);
                         CastHelper.mAmazonTvAlertShown.set(true);
                     }
                     catch (Exception e)
                     {
                         e.printStackTrace();
                     }
                 }
             });
         }
    }

	
}
