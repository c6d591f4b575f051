/*
 * Controls playback of one video, CastHelper.mFileEntry, on a remote screen that is either a
 * RemoteMediaPlayer or a CastDevice held in CastHelper.mCurrentDevice. onCreate shows a connecting
 * dialog and starts the connection, onResume registers listeners and flings the file, and the
 * transport buttons, seek bar, volume and mute helpers send commands to whichever device type is
 * current. Status reaches the screen two ways: a RemoteMediaPlayer pushes changes to the Monitor
 * listener, while a CastDevice is polled by a one-second timer and reports through the cast
 * consumer callbacks. Both paths end in setStatusText, which redraws the status text and progress
 * on the UI thread, while AsyncTasks run the blocking position, duration, media info and session
 * queries. Disconnecting stops the device and hands the file and its last position to the local
 * video viewer.
 */
package com.valtalix.connect.ui.devicebrowser.videos;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import com.lorberia.sdk.impl.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.cast.CastHelper;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectTransparentProgressDialogFragment;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * This activity acts as the UI interface for the user when casting videos
 *
 */
public class VideoCastActivity extends AbstractConnectActivity implements View.OnClickListener {

    private final static String TAG = "FlingActivity";
    /**
     * Static, so a listener registered on a RemoteMediaPlayer by one instance can still be removed
     * by the next instance's onResume or by disconnectCastDevice. onResume replaces it with a new
     * Monitor and publishes it through CastHelper.mListener.
     */
    public static CustomMediaPlayer.StatusListener mListener;
    /**
     * Static timer that polls Cast playback once a second; restartCurrentPositionTimer cancels it
     * and builds a new one, because a cancelled java.util.Timer cannot be scheduled again.
     */
    public static Timer mCurrentPositionTimer;

    /**
     * Position update period in milliseconds that fling asks of a RemoteMediaPlayer, which sets
     * how often Monitor hears about the position.
     */
    private static final long MONITOR_INTERVAL = 1000;
    /**
     * Placeholder inside the cast_playing_on string; String.replace swaps every occurrence for the
     * device's display name, so for a device named Den each {tv-name} becomes Den.
     */
    private static final String TV_NAME_FORMAT = "{tv-name}";

    /**
     * Media description built by fling for a CastDevice. It is static so onApplicationConnected
     * can load it once the cast session is ready, which can happen after fling has returned.
     */
    private static MediaInfo mSelectedMedia;

    /**
     * Read from the startplay intent extra in onCreate and cleared by onResume after its fling.
     * Later flings therefore send no setMediaSource to a RemoteMediaPlayer and no loadMedia to an
     * already connected CastDevice.
     */
    private static boolean mStartPlaying = false;

    /**
     * One status record shared by every instance through this static field. Monitor,
     * UpdateSessionTask and onClick read or write the RemoteMediaPlayer fields under its monitor,
     * and the cast consumer writes mCastCondition.
     */
    private static Status mStatus = new Status();

    /**
     * Local copy of the RemoteMediaPlayer mute state that doMute uses to pick the next value;
     * fling resets it to false.
     */
    private boolean mIsMute = false;
    /**
     * Most recent instance, returned by getInstance; both the constructor and onCreate set it.
     */
    private static VideoCastActivity mVideoCastActivity;
    /*
    User interface
     */
    private ImageView mThumbnailImage;

    private SeekBar mSeekBar;
    private ImageView mBackwardButton;
    private ImageView mPlayPauseButton;
    private ImageView mStopButton;
    private ImageView mForwardButton;
    private TextView mCurrentDuration;
    private TextView mTotalDuration;
    private TextView castingStatusTextView;
    /**
     * Total media length in milliseconds as stored by TotalDurationUpdateTask; zero until that
     * task succeeds and again after resetDuration.
     */
    private Long mMediaDuration = Long.valueOf(0);

    /**
     * True once TotalDurationUpdateTask has stored a duration, even a zero one. The Playing branch
     * of setStatusText needs this flag and a positive duration before it draws progress.
     */
    private boolean mDurationSet = false;
    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper;
     * the timer task uses it to move setStatusText off the Timer thread.
     */
    private final Handler mHandler = new Handler();

    private RemoteMediaPlayerComp mComparator = new RemoteMediaPlayerComp();

    private Button mActionBarButton = null;


    /**
     * Set by MediaTitleUpdateTask when media info arrives. While it is false, each Playing or
     * Paused refresh in setStatusText starts that task again.
     */
    private boolean mMediaTitleSet = false;

    /**
     * Cleared on every successful ErrorResultHandler result and on a successful connection update.
     */
    private int mErrorCount = 0;


    /**
     * The framework's constructor call records this instance early, so getInstance can return it
     * even before onCreate runs.
     */
    public VideoCastActivity() {
        mVideoCastActivity = this; // set the instance
    }

    /**
     * Perform the connection update with a specific device
     *
     * @param target_device - The target device to connect to
     * @return The connection status
     */
    public int connectionUpdate(Object target_device) {
        // 2 is what is returned when waiting on the task is interrupted or fails, because
        // doInBackground itself yields only 0 or 1.
        int res = 2;
        try {
            // get() blocks the calling thread until doInBackground finishes. onPostExecute is
            // still posted to the main thread afterwards, so its screen updates happen in addition
            // to this return value. Example: a non-null device returns 0, a null device returns 1.
            res = (int) (new ConnectionUpdateTask()).execute(target_device).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Get an instance of this activity
     *
     * @return - The instance
     */
    public static VideoCastActivity getInstance() {
        // When no instance exists yet, the new object is not started by the framework and has no
        // views, and its constructor makes it the stored instance.
        return (mVideoCastActivity != null) ? mVideoCastActivity : new VideoCastActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_cast_activity);

        // This runs before the views are looked up. That works because ConnectionUpdateTask's
        // onPostExecute is only delivered after onCreate returns.
        initializeCasting();

        // Get Intent
        mStartPlaying = getIntent().getBooleanExtra("startplay", mStartPlaying);

        // Set here as well as in the constructor, so the instance finishing onCreate is the one
        // getInstance returns.
        mVideoCastActivity = this; // set the instance

        // Get UI
        mThumbnailImage = (ImageView) findViewById(R.id.videoThumbnail);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mBackwardButton = (ImageView) findViewById(R.id.backward);
        mPlayPauseButton = (ImageView) findViewById(R.id.playPauseBtn);
        mStopButton = (ImageView) findViewById(R.id.stop);
        mForwardButton = (ImageView) findViewById(R.id.forward);
        mCurrentDuration = (TextView) findViewById(R.id.currentDuration);
        mTotalDuration = (TextView) findViewById(R.id.totalDuration);

        castingStatusTextView = (TextView) findViewById(R.id.castingStatusTextView);
        castingStatusTextView.setTypeface(ConnectUIFactory.getRegularTypeface());

        DisplayMetrics outMetrics = new DisplayMetrics ();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // Custom action bar view replaces the title: its left button shows the file name and acts
        // as Back, and its right text is set to the empty-description string.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.wfd_actionbar_left_right_title_custom_view, null);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));

        // setElevation exists only from API 21, so older devices keep the action bar's default
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        mActionBarButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The left action-bar button reuses onBackPressed, so it also raises
        // CastHelper.backToLsView.
        mActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mActionBarButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        TextView rightText =
                (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);

        // set the action bar back button text to the actual video file name
        String fileName = CastHelper.mFileEntry.getDisplayName() + CastHelper.mFileEntry.getExtension();
        // Display name followed by extension, the same title string that fling sends to the
        // device.
        mActionBarButton.setText(fileName);
    }

    // Progress Dialog
    private ConnectTransparentProgressDialogFragment mProgressFragment = null;

    /**
     * Removes any tracked progress fragment before showing a new one, so repeated calls leave a
     * single connecting dialog referenced by mProgressFragment.
     */
    private void showProgressDialog() {
        FragmentManager fm = getFragmentManager();
        if (mProgressFragment != null) {
            FragmentTransaction xact = fm.beginTransaction();
            xact.remove(mProgressFragment);
            xact.commit();
            mProgressFragment = null;
        }

        FragmentTransaction xact = fm.beginTransaction();
        mProgressFragment = ConnectTransparentProgressDialogFragment
                .newInstance(getResources().getString(R.string.devicePicker_connecting));
        mProgressFragment.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
    }

    /**
     * Does nothing when no dialog is tracked, so the repeated calls from setStatusText on later
     * polls have no effect.
     */
    private void hideProgressDialog() {
        if (mProgressFragment != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction xact = fm.beginTransaction();
            xact.remove(mProgressFragment);
            xact.commit();
            mProgressFragment = null;
        }
    }

    /**
     * Initialize casting
     */
    public void initializeCasting() {

        // The dialog stays up until setStatusText sees Cast playback invalid, playing, finished or
        // cancelled, or a RemoteMediaPlayer playing with a known positive duration. With no
        // current device, a connection starts only when the device list is non-empty and the
        // selected device is a RemoteMediaPlayer; otherwise nothing connects here.
        showProgressDialog();

        // initialize connection
        if (CastHelper.mCurrentDevice == null || CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
            // check if a home network media server is selected
            if (CastHelper.mCurrentDevice == null) {
                // CastHomeActivity leaves an Amazon player in mDeviceSelected, not in the
                // unordered device list.
                if (CastHelper.mDeviceList.size() > 0) {
                    // check if the selected device is a home network device
                    if (CastHelper.mDeviceSelected instanceof RemoteMediaPlayer) {
                        // The selected device is stored as current here, before onResume flings to it.
                        CastHelper.mCurrentDevice = CastHelper.mDeviceSelected;
                        (new ConnectionUpdateTask()).execute(CastHelper.mDeviceSelected);
                    }
                }
            } else {
                (new ConnectionUpdateTask()).execute(CastHelper.mCurrentDevice);
            }
        }
        // check if a Chromecast media server is selected
        else if (CastHelper.mCurrentDevice == null || CastHelper.mCurrentDevice instanceof CastDevice) {
            // Reached only when the current device is a CastDevice, since the first branch takes
            // both null and RemoteMediaPlayer. Route events go to mCastCallback, which keeps
            // CastHelper.mDeviceList current, and mCastConsumer receives session and playback
            // events.
            CastHelper.mMediaRouter = MediaRouter.getInstance(this);
            // start the discovery process
            CastHelper.mMediaRouter.addCallback(CastHelper.mCastManager.getMediaRouteSelector(),
                    mCastCallback, 4);
            // attach the listener
            CastHelper.mCastManager.addVideoCastConsumer(mCastConsumer);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wfd_fling_menu, menu);
        return true;
    }

    /**
     * Disconnect from the current device being casted to.
     */
    private void disconnectCastDevice() {
        // Casting is marked as ended before the device is stopped and dropped.
        CastHelper.isCastingInProgress = false;
        // Stays 0 if reading the position throws, and 0 is then handed to the local viewer.
        long position = 0;
        try {
            if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                // get() waits for the RemoteMediaPlayer's answer on the calling thread, which is
                // the main thread when this is reached from the options menu.
                position = ((RemoteMediaPlayer) CastHelper.mCurrentDevice).getPosition().get();
            } else {
                position = CastHelper.mCastManager.getCurrentMediaPosition();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        // The position is read first because the status listener is removed here. doStop below
        // still sees the device, which is cleared only afterwards.
        detachStatusListener();
        doStop();

        // A cast session is closed through the manager; a RemoteMediaPlayer gets nothing beyond
        // the listener removal and stop above.
        if (CastHelper.mCurrentDevice instanceof CastDevice) {
            CastHelper.mCastManager.disconnect();
        }
        CastHelper.mCurrentDevice = null;

        // Return to the local video viewer with the current video
        Intent videoIntent = new Intent(VideoCastActivity.this,
                ConnectVideoViewerActivity.class);
        ArrayList<FileEntry> videoEntries = new ArrayList<FileEntry>();
        videoEntries.add(CastHelper.mFileEntry);
        // Wraps the single file in an unnamed one-entry collection, so index 0 below selects it.
        FileEntryCollection videoCollection = new FileEntryCollection("", videoEntries);

        // set the videos in the viewer
        ConnectVideoViewerActivity.videos = videoCollection;
        videoIntent.putExtra("com.valtalix.connect.INDEX", 0);
        videoIntent.putExtra("position", position);
        VideoCastActivity.this.startActivity(videoIntent);
        // Finishing takes this screen off the back stack, so Back from the viewer does not return
        // to the cast controls.
        finish();
    }

    /** Takes the current listener off a home-network TV, without waiting for the TV's answer. */
    private void detachStatusListener() {
        // Skipped for a CastDevice and before any listener exists; the removal result arrives
        // later on ErrorResultHandler, which only logs it.
        if (mListener != null && CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
            ((RemoteMediaPlayer) CastHelper.mCurrentDevice).removeStatusListener(mListener)
                    .getAsync(new ErrorResultHandler("removeStatusListener", "Cannot remove status listener"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item disconnects, since the item is not inspected.
        disconnectCastDevice();
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the addVideoCastConsumer calls in onResume and initializeCasting, so cast
        // events stop reaching this screen while it is not visible.
        CastHelper.mCastManager.removeVideoCastConsumer(mCastConsumer);
    }

    @Override
    public void onBackPressed() {
        CastHelper.backToLsView = true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stop any music
        Intent intent = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.STOP");
        // The action-only stop intent is turned into an explicit one before startService, so the
        // music service is addressed directly.
        startService(createExplicitFromImplicitIntent(intent));

        // Init the Route Provider
        CastHelper.mMediaRouter = MediaRouter.getInstance(this);
        // Added again on each resume because onStop removes it.
        CastHelper.mCastManager.addVideoCastConsumer(mCastConsumer);

        // set listener for target device. Only the newest listener stays on the TV; the browser
        // removes it when casting stops.
        detachStatusListener();
        // A fresh Monitor on each resume; its callbacks act only while CastHelper.mCurrentDevice
        // is non-null.
        mListener = new Monitor();
        // The discovery callbacks of the other screens detach a lost TV's listener through CastHelper.
        CastHelper.mListener = mListener;

        // cast the video
        fling(CastHelper.mCurrentDevice, CastHelper.mFileEntry.getFullUrl(false, true), CastHelper.mFileEntry.getDisplayName() + CastHelper.mFileEntry.getExtension());
        // Cleared right after the first fling, so the play button's later flings do not reload the
        // media themselves.
        mStartPlaying = false;

        if (CastHelper.mCurrentDevice != null) {
            String displayName = "";
            // Any device that is not a RemoteMediaPlayer is treated as a CastDevice here.
            if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                displayName = ((RemoteMediaPlayer) CastHelper.mCurrentDevice).getName();
            } else {
                displayName = ((CastDevice) CastHelper.mCurrentDevice).getFriendlyName();
            }
            castingStatusTextView.setText(getString(R.string.cast_playing_on).
                    replace(TV_NAME_FORMAT, displayName));
        }
        // A seek is sent only when the user lets go of the thumb, not for each progress change
        // while dragging. Progress is in milliseconds because setMax receives the duration in
        // milliseconds.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (CastHelper.mCurrentDevice != null &&
                        CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                    Log.i(TAG, "SeekBar(Absolute seek) - " + convertTime(seekBar.getProgress()));

                    ((RemoteMediaPlayer) CastHelper.mCurrentDevice)
                            .seek(CustomMediaPlayer.PlayerSeekMode.Absolute, seekBar.getProgress())
                            .getAsync(new ErrorResultHandler("Seek...", "Error Seeking"));
                } else if (CastHelper.mCurrentDevice != null && CastHelper.mCurrentDevice instanceof CastDevice) {
                    try {
                        // Cast seeks go through seekAndPlay, so releasing the thumb also resumes a
                        // paused Cast video.
                        CastHelper.mCastManager.seekAndPlay(mSeekBar.getProgress());
                    } catch (TransientNetworkDisconnectionException e) {
                        e.printStackTrace();
                    } catch (NoConnectionException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The analytics session is opened, tagged and uploaded only when data sharing is switched
        // on.
        if (LocalyticsConstants.isDataSharingOn) {
            // Open Localytics session if a cast to is used
            Localytics.openSession();
            Localytics.tagScreen("Cast Video");
            Localytics.upload();
        }

    }

    /**
     * Formats a millisecond count as hours:minutes:seconds, each part at least two digits,
     * dropping leftover milliseconds. Example: 3725500 ms is 3725 s, so 1 h, 2 min and 5 s, giving
     * 01:02:05; hours are not capped, so 100 hours gives 100:00:00.
     */
    private static String convertTime(long position) {
        int base = 1000;
        long totalSec = position / base;
        long hour = totalSec / 3600;
        // Minutes wrap at 60 because whole hours are counted above: 3725 s gives 62 minutes, and
        // 62 % 60 is 2.
        long min = totalSec / 60 % 60;
        long sec = totalSec % 60;

        String hourStr = "";
        String minStr = "";
        String secStr = "";

        if (hour == 0) {
            hourStr = "00";
        } else if (hour < 10) {
            hourStr = "0" + hour;
        } else {
            hourStr = "" + hour;
        }

        if (min == 0) {
            minStr = "00";
        } else if (min < 10) {
            minStr = "0" + min;
        } else {
            minStr = "" + min;
        }

        if (sec == 0) {
            secStr = "00";
        } else if (sec < 10) {
            secStr = "0" + sec;
        } else {
            secStr = "" + sec;
        }
        return hourStr + ":" + minStr + ":" + secStr;
    }

    /**
     * Puts the seek bar and both time labels back to zero and clears mDurationSet, so the next
     * Playing or Paused refresh asks for the duration again. The NullPointerException catch covers
     * calls on an instance whose views were never looked up.
     */
    private void resetDuration() {
        Log.i(TAG, "resetDuration");
        try {
            mMediaDuration = Long.valueOf(0);
            mSeekBar.setProgress(0);
            mSeekBar.setMax(0);
            mDurationSet = false;
            mCurrentDuration.setText(convertTime(0));
            mTotalDuration.setText(convertTime(0));

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables the four transport buttons together; the seek bar is handled by
     * setProgressVisibility.
     */
    private void setPlaybackControllWorking(boolean enable) {
        Log.i(TAG, "setPlaybackControllWorking:" + (enable ? "enable" : "disable"));
        mPlayPauseButton.setEnabled(enable);
        mStopButton.setEnabled(enable);
        mForwardButton.setEnabled(enable);
        mBackwardButton.setEnabled(enable);
    }

    /**
     * Hiding also zeroes the labels and the seek bar before making them invisible, so old times do
     * not show when they reappear. Each view is null-checked, so views not yet looked up are
     * simply skipped.
     */
    private void setProgressVisibility(boolean visibility) {
        Log.i(TAG, "setProgressVisibility:" + (visibility ? "enable" : "disable"));

        if (visibility == true) {
            if (mSeekBar != null) {
                mSeekBar.setVisibility(View.VISIBLE);
            }
            if (mCurrentDuration != null) {
                mCurrentDuration.setVisibility(View.VISIBLE);
            }
            if (mTotalDuration != null) {
                mTotalDuration.setVisibility(View.VISIBLE);
            }
        } else {
            if (mCurrentDuration != null) {
                mCurrentDuration.setText(convertTime((long) 0));
            }
            if (mTotalDuration != null) {
                mTotalDuration.setText(convertTime((long) 0));
            }
            if (mSeekBar != null) {
                mSeekBar.setMax(0);
                mSeekBar.setProgress(0);
                mSeekBar.setVisibility(View.INVISIBLE);
            }
            if (mCurrentDuration != null) {
                mCurrentDuration.setVisibility(View.INVISIBLE);
            }
            if (mTotalDuration != null) {
                mTotalDuration.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The static timer is cancelled so polling stops with the screen, and the route callback
        // is removed because it is an inner object that refers to this activity.
        stopCurrentPositionTimer();
        if (CastHelper.mMediaRouter != null) {
            CastHelper.mMediaRouter.removeCallback(mCastCallback);
        }
        super.onDestroy();

    }

    public void onClick(View view) {
        // The state is copied once under the lock, so the branches below work from one value even
        // if Monitor updates mStatus meanwhile.
        MediaPlayerStatus.MediaState state;
        synchronized (mStatus) {
            state = mStatus.mState;
        }

        switch (view.getId()) {
            case R.id.backward:
                Log.i(TAG, "onClick - BackwardButton");
                doBack();
                break;
            case R.id.playPauseBtn:
                // Cast playback state 2 means playing, as in setStatusText, so a playing device of
                // either type gets a pause. The icon is switched when the command is sent, not
                // when the device confirms.
                if (state == MediaPlayerStatus.MediaState.Playing || mStatus.mCastState == 2) {
                    Log.i(TAG, "onClick - PlayButton");
                    mPlayPauseButton.setImageResource(R.drawable.ic_play_default_light_24dp);
                    doPause();
                } else if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer &&
                        state == MediaPlayerStatus.MediaState.Paused ||
                        CastHelper.mCurrentDevice instanceof CastDevice && mStatus.mCastState == 3) {
                    // The condition groups as (RemoteMediaPlayer and Paused) or (CastDevice and
                    // Cast state 3, paused), because && binds tighter than ||.
                    Log.i(TAG, "onClick - Start doPlay");
                    mPlayPauseButton.setImageResource(R.drawable.ic_pause_default_light_24dp);
                    doPlay();
                } else {
                    // Any other state, such as NoSource after a clear or a finished video, flings
                    // the file again to the current device.
                    if (CastHelper.mCurrentDevice != null) {
                        Log.i(TAG, "onClick - Enter");
                        Log.i(TAG, "onClick - fling");
                        fling(CastHelper.mCurrentDevice, CastHelper.mFileEntry.getFullUrl(false, true), CastHelper.mFileEntry.getDisplayName() + CastHelper.mFileEntry.getExtension());
                        Log.i(TAG, "onClick - Exit");
                    } else {
                        Log.i(TAG, "onClick - Target device is null");
                    }
                }
                break;
            case R.id.pause:
                Log.i(TAG, "onClick - PauseButton");
                doPause();
                break;
            case R.id.stop:
                Log.i(TAG, "onClick - StopButton");
                doStop();
                break;
            case R.id.forward:
                Log.i(TAG, "onClick - ForwardButton");
                doFore();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the UI thread, so background callbacks can call it. After showing the dialog it
     * drops the current device and returns the screen to its empty state: durations zero, controls
     * disabled, progress hidden, title flag cleared and the menu rebuilt.
     */
    private void errorMessagePopup(String message) {
        final String msg = message;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, "errorMessagePopup: Showing the error message.");
                new AlertDialog.Builder(VideoCastActivity.this)
                        .setTitle("communication error")
                        .setMessage(msg)
                        .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();

                if (CastHelper.mCurrentDevice != null) {
                    Log.e(TAG, "errorMessagePopup: removeStatusListener. set current device to null");
                    ((RemoteMediaPlayer) CastHelper.mCurrentDevice).removeStatusListener(mListener);
                    CastHelper.mCurrentDevice = null;
                }
                resetDuration();
                setStatusAndTitleVisibility(false);
                setPlaybackControllWorking(false);
                setProgressVisibility(false);
                invalidateOptionsMenu();
                resetMediaTitle();
            }
        });
    }

    private void setStatusAndTitleVisibility(boolean status) {
    }

    /**
     * Update the status text and the playback progress.
     */
    private void setStatusText() {
        // Every refresh path ends here; the work is posted to the UI thread, so callers on Timer,
        // listener or AsyncTask threads can call it directly.
        runOnUiThread(new Runnable() {

            public void run() {

                long duration = 0;

                TextView tv = (TextView) VideoCastActivity.this.findViewById(R.id.castingStatusTextView);

                // check to see if a cast device is being used
                if (CastHelper.mCurrentDevice instanceof CastDevice) {

                    // Without a cast manager or its remote media player there is no Cast state to
                    // read, so the text shows no media and this refresh stops.
                    if (CastHelper.mCastManager == null || CastHelper.mCastManager.getRemoteMediaPlayer() == null) {
                        tv.setText(R.string.no_media);
                        return;
                    }

                    // get the duration and status
                    mStatus.mCastState = CastHelper.mCastManager.getPlaybackStatus();
                    // These two reads happen outside the lock on mStatus; only the code below
                    // holds it.
                    mStatus.mCastIdleReason = CastHelper.mCastManager.getIdleReason();

                    synchronized (mStatus) {
                        // Cleared on every Cast refresh and set again only by the playing case
                        // below.
                        CastHelper.isCastingInProgress = false;
                        // A single space means no matched error; the cases below compare
                        // cond.length() with 1 to tell a real message from none.
                        String cond = " ";
                        // Each recognised mCastCondition code picks a message resource; any other
                        // code leaves cond blank.
                        if (mStatus.mCastCondition == 7) {
                            cond = getString(R.string.error_channel);
                        } else if (mStatus.mCastCondition == 15) {
                            cond = getString(R.string.error_timeout);
                        } else if (mStatus.mCastCondition == 14) {
                            cond = getString(R.string.error_interrupted);
                        } else if (mStatus.mCastCondition == 2000) {
                            cond = getString(R.string.error_authentication);
                        } else if (mStatus.mCastCondition == 2001) {
                            cond = getString(R.string.error_request);
                        } else if (mStatus.mCastCondition == 2002) {
                            cond = getString(R.string.error_canceled);
                        } else if (mStatus.mCastCondition == 2003) {
                            cond = getString(R.string.error_not_allowed);
                        } else if (mStatus.mCastCondition == 2004) {
                            cond = getString(R.string.error_app_not_found);
                        } else if (mStatus.mCastCondition == 2005) {
                            cond = getString(R.string.error_app_not_running);
                        } else if (mStatus.mCastCondition == 2006) {
                            cond = getString(R.string.error_message_too_large);
                        } else if (mStatus.mCastCondition == 2007) {
                            cond = getString(R.string.error_message_send_buffer_too_full);
                        } else if (mStatus.mCastCondition == 8) {
                            cond = getString(R.string.error_internal);
                        } else if (mStatus.mCastCondition == 13) {
                            cond = getString(R.string.error_unknown);
                        }

                        // need to get the duration
                        try {
                            // Read for the seek bar maximum in the playing case; if the manager
                            // throws, duration stays 0.
                            duration = CastHelper.mCastManager.getMediaDuration();
                        } catch (TransientNetworkDisconnectionException e) {
                            e.printStackTrace();
                        } catch (NoConnectionException e) {
                            e.printStackTrace();
                        }

                        switch (mStatus.mCastState) {
                            case 0: // playback status invalid
                                hideProgressDialog();
                                CastHelper.isCastingInProgress = false;
                                // With no error message the text falls back to the literal
                                // Unknown.
                                tv.setText(getString(R.string.media_error,
                                        (cond.length() == 1) ? "Unknown" : cond));
                                break;
                            case 1: // media is in idle state
                                CastHelper.isCastingInProgress = false;
                                switch (mStatus.mCastIdleReason) {
                                    case 0:
                                        tv.setText(getString(R.string.media_idle, cond));
                                        break;
                                    case 1: // media has finished
                                        hideProgressDialog();
                                        // A finish with an error code on record shows the error
                                        // variant; Status.clear does not reset mCastCondition, so
                                        // the code from an earlier failure can still be present.
                                        if (cond.length() > 1) {
                                            tv.setText(getString(R.string.media_done_error, cond));
                                        } else {
                                            tv.setText(R.string.media_done);
                                        }
                                        break;
                                    case 2: // media has canceled
                                        hideProgressDialog();
                                        tv.setText(getString(R.string.media_canceled, cond));
                                        // A cancelled load also zeroes the seek bar and time
                                        // labels.
                                        resetDuration();
                                        break;
                                    case 3: // media is interrupted
                                        tv.setText(getString(R.string.media_interrupted, cond));
                                        break;
                                    case 4: // media is broken
                                        tv.setText(getString(R.string.media_error, cond));
                                        break;
                                }
                                break;
                            case 2: // media is currently playing
                                hideProgressDialog();
                                // The timer calls this every second, so playing Cast media starts
                                // both update tasks on each tick, keeping the seek bar and current
                                // time within about a second of the device.
                                CastHelper.isCastingInProgress = true;
                                tv.setText(getString(R.string.cast_playing_on).
                                        replace(TV_NAME_FORMAT,
                                                ((CastDevice) CastHelper.mCurrentDevice).getFriendlyName()));

                                // set progress of the seek bar
                                mSeekBar.setMax((int) duration);
                                (new TotalDurationUpdateTask()).execute();
                                (new CurrentPositionUpdateTask()).execute();
                                break;
                            case 3: // playback is paused
                                tv.setText(getString(R.string.media_paused));
                                break;
                            case 4: // media is buffering
                                tv.setText(getString(R.string.media_preping, cond));
                                break;
                        }
                    } // synchronized
                } else if (CastHelper.mCurrentDevice == null ||
                        mStatus.mState == null) {
                    // Reached for a RemoteMediaPlayer, or for no device, with no reported state
                    // yet; a CastDevice skips this check and always goes on to the state switch
                    // below.
                    tv.setText(R.string.no_media);
                    return;
                }

                // This switch reads the RemoteMediaPlayer state; for a CastDevice, mState is
                // NoSource after a clear and falls to default. A null state makes the enum switch
                // throw NullPointerException, which the catch below absorbs.
                synchronized (mStatus) {
                    try {
                        switch (mStatus.mState) {
                            case PreparingMedia:
                                Log.i(TAG, "setStatusText - PreparingMedia");
                                break;
                            case ReadyToPlay:
                                Log.i(TAG, "setStatusText - ReadyToPlay");
                                break;
                            case Playing:
                                CastHelper.isCastingInProgress = true;
                                Log.i(TAG, "setStatusText - Playing");
                                try {

                                    // fetch the total duration if it is not yet known
                                    if (mDurationSet == false) {
                                        Log.i(TAG, "setStatusText - Playing: ReadyToPlay was missed. duration needs to be set.");
                                        (new TotalDurationUpdateTask()).execute();
                                    }

                                    // fetch the media info if the title is not yet known
                                    if (mMediaTitleSet == false) {
                                        Log.i(TAG, "setStatusText - Playing: ReadyToPlay was missed. media title needs to be set.");
                                        (new MediaTitleUpdateTask()).execute();
                                    }

                                    // Progress is drawn only once a positive duration is stored;
                                    // until then each Playing refresh asks for the duration again.
                                    // Example: duration 90000 and position 30000 show 00:01:30 and
                                    // 00:00:30 with the thumb a third of the way along.
                                    if (mMediaDuration > 0 && mDurationSet == true) {

                                        hideProgressDialog();

                                        Log.i(TAG, "setStatusText - Playing: Set Progress");

                                        mTotalDuration.setText(String.valueOf(convertTime(mMediaDuration)));
                                        mCurrentDuration.setText(String.valueOf(convertTime(mStatus.mPosition)));
                                        mSeekBar.setProgress((int) mStatus.mPosition);
                                    }

                                    // Shown even before the duration is known, in which case the
                                    // bar and labels keep the zero values from resetDuration.
                                    setProgressVisibility(true);
                                    setStatusAndTitleVisibility(true);
                                } catch (
                                        NullPointerException e
                                        )

                                {
                                    e.printStackTrace();
                                }
                                break;
                            case Paused:
                                // Paused fetches only what is missing; once mDurationSet is true
                                // the position is left where the last Playing refresh drew it.
                                Log.i(TAG, "setStatusText - Paused");

                                // fetch the duration and position if they are not yet known
                                if (mDurationSet == false) {
                                    (new TotalDurationUpdateTask()).execute();
                                    (new CurrentPositionUpdateTask()).execute();
                                }

                                if (mMediaTitleSet == false) {
                                    (new MediaTitleUpdateTask()).execute();
                                }

                                setProgressVisibility(true);
                                setStatusAndTitleVisibility(true);
                                break;
                            case Finished:
                                CastHelper.isCastingInProgress = false;
                                Log.i(TAG, "setStatusText - Finished");
                                try {
                                    // Finished zeroes the seek bar and times and clears
                                    // mDurationSet, so a replay fetches the duration again.
                                    resetDuration();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case Seeking:
                                Log.i(TAG, "setStatusText - Seeking");
                                break;
                            case Error:
                                CastHelper.isCastingInProgress = false;
                                Log.i(TAG, "setStatusText - Error");
                                break;
                            default:
                                break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reports a failed command or query to the log at error level, with the throwable's stack.
     */
    private void handleFailure(Throwable t, String message, boolean showAlert) {
        Log.e(TAG, message, t);
        t.getMessage();
    }

    private void resetMediaTitle() {
        mMediaTitleSet = false;
    }

    /**
     * Sets the current device before fling registers Monitor, because Monitor ignores callbacks
     * while CastHelper.mCurrentDevice is null. It then clears the status, durations and title flag
     * so nothing from earlier media is shown.
     */
    private void initializeFling(RemoteMediaPlayer target) {
        Log.i(TAG, "initializeFling - target: " + target.toString());
        CastHelper.mCurrentDevice = target;
        mStatus.clear();
        resetDuration();
        resetMediaTitle();
    }

    /**
     * Sends url with the given title to target, choosing the path by device type. Any other
     * object, including null, is only stored as the current device at the end; the mute flag and
     * status are reset first in every case.
     */
    public void fling(Object target, String url, String title) {
        mIsMute = false;

        mStatus.clear();

        /**
         * The target to play to is a home network media player
         */
        if (target instanceof RemoteMediaPlayer) {
            final RemoteMediaPlayer currentDevice = (RemoteMediaPlayer) target;
            initializeFling(currentDevice);
            // The listener is added before the interval and the media source, so status changes of
            // the new media reach Monitor. The three calls are not chained and none is waited on
            // here; each result is only logged by ErrorResultHandler.
            currentDevice.addStatusListener(mListener).getAsync(new ErrorResultHandler("addStatusListener", "Cannot set status listener"));
            Log.i(TAG, "try setPositionUpdateInterval: " + MONITOR_INTERVAL);
            currentDevice
                    .setPositionUpdateInterval(MONITOR_INTERVAL)
                    .getAsync(new ErrorResultHandler("setPositionUpdateInterval", "Error attempting set " +
                            "update interval, ignoring", true));
            Log.i(TAG, "try setMediaSource: url - " + url + " title - " + title);
            if (mStartPlaying) {
                currentDevice
                        .setMediaSource(url, title, true, false)
                        .getAsync(new ErrorResultHandler("setMediaSource", "Error attempting to Play:", true));
            }

            /**
             * The target to play to is a Chromecast device
             */
        } else if (target instanceof CastDevice) {

            // The media is described as a buffered video/mp4 movie carrying only a title.
            MediaInfo.Builder builder = new MediaInfo.Builder(url);

            builder.setContentType("video/mp4");
            builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);

            MediaMetadata movieMetadata =
                    new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

            movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
            builder.setMetadata(movieMetadata);
            // Stored before connecting, because a new connection loads it later from
            // onApplicationConnected.
            mSelectedMedia = builder.build();

            try {
                // A new session is started when there is no current device, a different one, or no
                // manager connection, and loading then waits for onApplicationConnected. When
                // already connected to this device, the media loads at once and the poll timer
                // restarts.
                if (CastHelper.mCurrentDevice == null ||
                        !CastHelper.mCurrentDevice.equals(target)
                        || !CastHelper.mCastManager.isConnected()) {
                    CastHelper.mCastManager.setDevice((CastDevice) CastHelper.mCurrentDevice);
                } else {
                    if (mStartPlaying) {
                        CastHelper.mCastManager.loadMedia(mSelectedMedia, true, 0);
                    }
                    restartCurrentPositionTimer();
                }
            } catch (Exception e) {
                handleFailure(e, "Error attempting to Play:", true);
            }
        }
        // Recorded for every target type, so the device stays current even when a branch above
        // failed.
        CastHelper.mCurrentDevice = target;
    }

    /**
     * Execute the play command
     */
    private void doPlay() {
        if (CastHelper.mCurrentDevice != null) {
            if (CastHelper.mCurrentDevice instanceof CastDevice) {
                try {
                    // Start the Video or play
                    CastHelper.mCastManager.play();
                    // Cast state is polled rather than pushed, so the timer restarts with
                    // playback; doPause and doStop cancel it.
                    restartCurrentPositionTimer();
                } catch (Exception e) {
                    handleFailure(e, "Error attempting to Play:", true);
                }
            } else if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                RemoteMediaPlayer currentDevice = (RemoteMediaPlayer) CastHelper.mCurrentDevice;
                // The RemoteMediaPlayer reports its new state through Monitor; the result here is
                // only logged.
                currentDevice.play()
                        .getAsync(new ErrorResultHandler("doPlay", "Error Playing"));
            }
        }
    }

    /**
     * Execute the pause command
     */
    private void doPause() {
        if (CastHelper.mCurrentDevice != null) {
            if (CastHelper.mCurrentDevice instanceof CastDevice) {
                try {
                    CastHelper.mCastManager.pause();
                    stopCurrentPositionTimer();
                } catch (Exception e) {
                    handleFailure(e, "Error Pausing:", true);
                }
            } else if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                RemoteMediaPlayer currentDevice = (RemoteMediaPlayer) CastHelper.mCurrentDevice;
                currentDevice.pause()
                        .getAsync(new ErrorResultHandler("doPause", "Error Pausing"));
            }
        }
    }

    /**
     * Execute the stop command
     */
    public void doStop() {
        if (CastHelper.mCurrentDevice != null) {
            if (CastHelper.mCurrentDevice instanceof CastDevice) {
                try {
                    CastHelper.mCastManager.stop();
                    stopCurrentPositionTimer();
                } catch (Exception e) {
                    handleFailure(e, "Error Stopping:", true);
                }
            } else if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                try {
                    if (CastHelper.mCurrentDevice != null) {
                        Log.i(TAG, "try doStop...");
                        ((RemoteMediaPlayer) CastHelper.mCurrentDevice)
                                .stop()
                                .getAsync(new ErrorResultHandler("doStop", "Error Stopping"));
                        // Cleared as soon as the stop is sent, without waiting for its result, so
                        // the screen empties even if the device later reports a failure.
                        mStatus.clear();
                        resetDuration();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Skip forward 10 seconds
     */
    private void doFore() {
        if (CastHelper.mCurrentDevice != null) {
            if (CastHelper.mCurrentDevice instanceof CastDevice) {
                try {
                    // Cast seeks are absolute: the current position plus 10000 ms, so 65000
                    // becomes 75000, narrowed to int for seekAndPlay. The RemoteMediaPlayer branch
                    // asks the device for a relative seek instead.
                    long position = CastHelper.mCastManager.getCurrentMediaPosition();
                    position += 10000;
                    CastHelper.mCastManager.seekAndPlay((int) position);
                } catch (Exception e) {
                    handleFailure(e, "Exception while seeking:", true);
                }
            } else if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                RemoteMediaPlayer currentDevice = (RemoteMediaPlayer) CastHelper.mCurrentDevice;
                currentDevice.seek(CustomMediaPlayer.PlayerSeekMode.Relative, 10000)
                        .getAsync(new ErrorResultHandler("doFore", "Error Seeking"));
            }
        }
    }

    /**
     * Skip backward 10 seconds
     */
    private void doBack() {
        if (CastHelper.mCurrentDevice != null) {
            if (CastHelper.mCurrentDevice instanceof CastDevice) {
                try {
                    // Example: a position of 65000 ms becomes 55000 before seekAndPlay.
                    long position = CastHelper.mCastManager.getCurrentMediaPosition();
                    position -= 10000;
                    CastHelper.mCastManager.seekAndPlay((int) position);
                } catch (Exception e) {
                    handleFailure(e, "Exception while seeking:", true);
                }
            } else if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                RemoteMediaPlayer currentDevice = (RemoteMediaPlayer) CastHelper.mCurrentDevice;
                currentDevice.seek(CustomMediaPlayer.PlayerSeekMode.Relative, -10000)
                        .getAsync(new ErrorResultHandler("doBack()", "Error Seeking"));
            }
        }
    }

    /**
     * Change the volume of the currently targeted device
     *
     * @param volUp - Increase volume?
     */
    private void doVol(final boolean volUp) {
        // The Cast manager steps the volume itself. For a RemoteMediaPlayer the volume is read
        // first and the new value is sent from that future's callback, so the two requests run one
        // after the other.
        if (CastHelper.mCurrentDevice != null) {
            if (CastHelper.mCurrentDevice instanceof CastDevice) {
                try {
                    if (volUp) {
                        CastHelper.mCastManager.incrementVolume(0.1);
                    } else {
                        CastHelper.mCastManager.incrementVolume(-0.1);
                    }
                } catch (Exception e) {
                    handleFailure(e, "Error Getting volume:", true);
                }
            } else if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                final RemoteMediaPlayer currentDevice = (RemoteMediaPlayer) CastHelper.mCurrentDevice;
                currentDevice.getVolume().getAsync(new RemoteMediaPlayer.FutureListener<Double>() {
                    public void futureIsNow(Future<Double> result) {
                        try {
                            double vol = result.get();
                            if (volUp) {
                                // Stepped by 0.1 within 0 to 1: 0.95 up becomes 1.0, and 0.05 down
                                // becomes 0.0.
                                vol = Math.min(1, vol + 0.1);
                            } else {
                                vol = Math.max(0, vol - 0.1);
                            }
                            currentDevice.setVolume(vol)
                                    .getAsync(new ErrorResultHandler("doVol", "Error Setting volume"));
                        } catch (ExecutionException e) {
                            // The device's own failure is the ExecutionException's cause, so that
                            // is what gets logged.
                            handleFailure(e.getCause(), "Error Getting volume", false);
                        } catch (Exception e) {
                            handleFailure(e, "Error Getting volume", false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Toggle mute on the currently targeted device
     */
    private void doMute() {
        if (CastHelper.mCurrentDevice != null) {
            if (CastHelper.mCurrentDevice instanceof CastDevice) {
                try {
                    // The Cast manager is asked for the current mute state, so this toggles
                    // whatever the device reports.
                    if (CastHelper.mCastManager.isMute()) {
                        CastHelper.mCastManager.setMute(false);
                    } else {
                        CastHelper.mCastManager.setMute(true);
                    }
                } catch (Exception e) {
                    handleFailure(e, "Error Muting", true);
                }
            } else if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                RemoteMediaPlayer currentDevice = (RemoteMediaPlayer) CastHelper.mCurrentDevice;
                // The RemoteMediaPlayer is not asked; the request inverts the local flag, and the
                // flag changes only after the device confirms, so a failed request leaves it as it
                // was.
                currentDevice.setMute(!mIsMute)
                        .getAsync(new RemoteMediaPlayer.FutureListener<Void>() {
                            public void futureIsNow(Future<Void> result) {
                                try {
                                    result.get();
                                    mIsMute = !mIsMute;
                                } catch (ExecutionException e) {
                                    handleFailure(e.getCause(), "Error Muting", false);
                                } catch (Exception e) {
                                    handleFailure(e, "Error Muting", false);
                                }
                            }
                        });
            }
        }
    }


    /**
     * Completion callback for RemoteMediaPlayer commands whose only result is success or failure.
     * When the future completes, success logs the command name and clears mErrorCount, and failure
     * logs mMsg with the underlying cause.
     */
    private class ErrorResultHandler implements RemoteMediaPlayer.FutureListener<Void> {
        private String mCommand;
        private String mMsg;
        /**
         * Passed on as handleFailure's showAlert argument.
         */
        private boolean mExtend;

        ErrorResultHandler(String command, String msg) {
            this(command, msg, false);
        }

        ErrorResultHandler(String command, String msg, boolean extend) {
            this.mCommand = command;
            this.mMsg = msg;
            this.mExtend = extend;
        }

        public void futureIsNow(Future<Void> result) {
            try {
                result.get();
                // clear error count when succeeded
                mErrorCount = 0;
                Log.i(TAG, mCommand + ": successful");
            } catch (ExecutionException e) {
                handleFailure(e.getCause(), mMsg, mExtend);
            } catch (Exception e) {
                handleFailure(e, mMsg, mExtend);
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts setStatusText to the main handler.
     */
    private class UpdateCurrentPositionTask extends TimerTask {
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setStatusText(); // update currentPosition and play state as well
                }
            });
        }
    }

    /**
     * Stop the current position timer.
     */
    private void stopCurrentPositionTimer() {
        // The cancelled Timer stays in the static field; the null check covers calls made before
        // any timer was created.
        Log.d(TAG, "Stopped TrickPlay Timer");
        if (mCurrentPositionTimer != null) {
            mCurrentPositionTimer.cancel();
        }
    }


    /**
     * Resume the stopped Current position timer.
     */
    private void restartCurrentPositionTimer() {
        stopCurrentPositionTimer();
        mCurrentPositionTimer = new Timer();
        // First tick after 100 ms, then every 1000 ms at a fixed rate; each tick runs one
        // setStatusText on the main thread.
        mCurrentPositionTimer.scheduleAtFixedRate(new UpdateCurrentPositionTask(), 100, 1000);
        Log.d(TAG, "Restarted TrickPlay Timer");
    }

    /**
     * Receives RemoteMediaPlayer status pushes. The state, condition and position are copied under
     * the Status lock before setStatusText reads them on the UI thread; callbacks arriving after
     * the current device was cleared are dropped.
     */
    private class Monitor implements CustomMediaPlayer.StatusListener {

        @SuppressLint("NewApi")
        public void onStatusChange(MediaPlayerStatus status, long position) {

            if (CastHelper.mCurrentDevice != null) {
                synchronized (mStatus) {
                    mStatus.mState = status.getState();
                    mStatus.mCond = status.getCondition();
                    mStatus.mPosition = position;
                    Log.d(TAG, "State Change... state=" + mStatus.mState);
                }
                setStatusText();
            }
        }
    }

    /**
     * Class containing information about the current playback status.
     */
    private static class Status {
        /**
         * Playback position in milliseconds from the last Monitor callback; -1 after clear.
         */
        public long mPosition;
        public MediaPlayerStatus.MediaState mState;
        public MediaPlayerStatus.MediaCondition mCond;

        /**
         * Last Cast error code from the cast consumer callbacks; clear leaves it unchanged.
         */
        public int mCastCondition;
        /**
         * Cast playback state read in setStatusText, using the codes in its case comments: 1 idle,
         * 2 playing, 3 paused.
         */
        public int mCastState;
        public int mCastIdleReason;

        /**
         * Synchronized on this object, the same monitor as the synchronized (mStatus) blocks. It
         * resets to no source and Cast idle with no reason, while mCond and mCastCondition keep
         * their values.
         */
        public synchronized void clear() {
            mPosition = (long) -1;
            mState = MediaPlayerStatus.MediaState.NoSource;
            mCastState = 1; // idle
            mCastIdleReason = 0; // no idle reason
        }
    }

    /**
     * Records or drops the current device off the main thread and reports 0 for a connection or 1
     * for a disconnection to onPostExecute, which then rejoins the session or resets the screen.
     */
    private class ConnectionUpdateTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... target_device) {
            Integer res = 0;
            int tid = android.os.Process.myTid();

            if (target_device[0] != null) {
                Object target = target_device[0];
                Log.i(TAG, "[" + tid + "]ConnectionUpdateTask:addStatusListener:target=" + target);
                // A non-null target only becomes the current device here; the status listener
                // itself is added later by fling.
                CastHelper.mCurrentDevice = target;
                Log.i(TAG, "[" + tid + "]ConnectionUpdateTask:set current device:currentDevice=" + target);

            } else {
                try {
                    // Removing the listener waits for the device's answer, which is why this work
                    // runs in the background.
                    if (CastHelper.mCurrentDevice != null) {
                        Log.i(TAG, "[" + tid + "]ConnectionUpdateTask:removeStatusListener:CastHelper.mCurrentDevice=" + CastHelper.mCurrentDevice + "mListener=" + mListener);
                        ((RemoteMediaPlayer) CastHelper.mCurrentDevice).removeStatusListener(mListener).get();
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "[" + tid + "]InterruptedException msg=" + e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "[" + tid + "]ExecutionException msg=" + e);
                } finally {
                    // a missing target always ends as a disconnection
                    return 1;
                }

            }
            // Reached only for a non-null target, so the result here is 0.
            return res;
        }

        @Override
        protected void onPostExecute(Integer res) {

            // Case 0 rejoins through UpdateSessionTask, which casts the current device to
            // RemoteMediaPlayer; case 1 returns the screen to its no-device state.
            switch (res) {
                case 0:
                    mErrorCount = 0;
                    Log.i(TAG, "[main]ConnectionUpdateTask:onPostExecute: connection");
                    (new UpdateSessionTask()).execute((RemoteMediaPlayer) CastHelper.mCurrentDevice);
                    break;
                case 1:
                    Log.i(TAG, "[main]ConnectionUpdateTask:onPostExecute: disconnection");
                    CastHelper.mCurrentDevice = null;
                    setProgressVisibility(false);
                    setStatusAndTitleVisibility(false);
                    resetDuration();
                    resetMediaTitle();
                    break;
                case 2:
                    Log.i(TAG, "[main]ConnectionUpdateTask:onPostExecute: error handle");
                    errorMessagePopup("Problem with connection. Try again and check the target player.");
                    break;
            }
        }
    }

    /**
     * Rejoins a RemoteMediaPlayer by fetching its current status in the background and copying it
     * into mStatus on the main thread; a failed fetch gives null and the rejoin is skipped.
     */
    private class UpdateSessionTask extends AsyncTask<RemoteMediaPlayer, Void, MediaPlayerStatus> {
        RemoteMediaPlayer target = null;

        @Override
        protected MediaPlayerStatus doInBackground(RemoteMediaPlayer... init_device) {
            MediaPlayerStatus status = null;
            target = init_device[0];
            int tid = android.os.Process.myTid();

            if (target != null) {
                Log.i(TAG, "[" + tid + "]UpdateSessionTask:found match: " + target.getName());
            } else {
                Log.i(TAG, "[" + tid + "]UpdateSessionTask target is null");
            }

            try {
                // update
                Log.i(TAG, "[" + tid + "]UpdateSessionTask:getStatus");
                status = target.getStatus().get();
            } catch (InterruptedException e) {
                Log.e(TAG, "[" + tid + "]InterruptedException msg=" + e);
                target = null;
                status = null;
            } catch (ExecutionException e) {
                Log.e(TAG, "[" + tid + "]ExecutionException msg=" + e);
                target = null;
                status = null;
            }

            return status;
        }

        @Override
        protected void onPostExecute(MediaPlayerStatus status) {
            if (status != null) {
                // The target field carries the device from doInBackground to here; it replaces the
                // current device only when the status fetch succeeded.
                CastHelper.mCurrentDevice = target;
                if (CastHelper.mCurrentDevice != null) {
                    Log.i(TAG, "[main]UpdateSessionTask:onPostExecute:set current device:" + CastHelper.mCurrentDevice.toString());
                } else {
                    Log.i(TAG, "[main]UpdateSessionTask:onPostExecute:set current device is null");
                }


                synchronized (mStatus) {
                    mStatus.mState = status.getState();
                    mStatus.mCond = status.getCondition();
                }

                setStatusText();
                setProgressVisibility(true);
                setStatusAndTitleVisibility(true);
            } else {
                Log.i(TAG, "[main]UpdateSessionTask:onPostExecute:skip rejoin");
            }
        }
    }


    /**
     * Reads the position in milliseconds from whichever device type is current and moves the seek
     * bar and current-time label to it; on failure the result is null and the screen is left
     * unchanged.
     */
    private class CurrentPositionUpdateTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... voids) {
            int tid = android.os.Process.myTid();
            Long currentPosition = null;
            if (CastHelper.mCurrentDevice != null) {
                try {
                    Log.i(TAG, "[" + tid + "]CurrentPositionUpdateTask:getPosition");
                    if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                        currentPosition = ((RemoteMediaPlayer) CastHelper.mCurrentDevice).getPosition().get();
                    } else {
                        currentPosition = CastHelper.mCastManager.getCurrentMediaPosition();
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "[" + tid + "]InterruptedException msg=" + e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "[" + tid + "]ExecutionException msg=" + e);
                } catch (TransientNetworkDisconnectionException e) {
                    e.printStackTrace();
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                }
            }
            return currentPosition;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (result != null) {
                Log.i(TAG, "[main]CurrentPositionUpdateTask:onPostExecute:");
                mSeekBar.setProgress(result.intValue());
                mCurrentDuration.setText(convertTime(result.intValue()));
            } else {
                Log.i(TAG, "[main]CurrentPositionUpdateTask:onPostExecute:result is null");
            }
        }
    }

    /**
     * Reads the total duration in milliseconds, then sets it as the seek bar maximum and the total
     * label and marks the duration as known, so setStatusText stops asking for it.
     */
    private class TotalDurationUpdateTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... voids) {
            int tid = android.os.Process.myTid();
            Long duration = null;
            if (CastHelper.mCurrentDevice != null) {
                try {
                    Log.i(TAG, "[" + tid + "]TotalDurationUpdateTask:getDuration");
                    if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                        duration = ((RemoteMediaPlayer) CastHelper.mCurrentDevice).getDuration().get();
                    } else {
                        duration = CastHelper.mCastManager.getMediaDuration();
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "[" + tid + "]InterruptedException msg=" + e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "[" + tid + "]ExecutionException msg=" + e);
                } catch (TransientNetworkDisconnectionException e) {
                    e.printStackTrace();
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                }
            }
            return duration;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (result != null) {
                try {
                    Log.i(TAG, "[main]TotalDurationUpdateTask:onPostExecute");
                    mMediaDuration = result;

                    mSeekBar.setMax(mMediaDuration.intValue());
                    // A zero duration still sets max 0 and mDurationSet, but the total label keeps
                    // its previous text.
                    if (mMediaDuration > 0) {
                        Log.i(TAG, "[main]TotalDurationUpdateTask:onPostExecute:setTotalDuration");
                        mTotalDuration.setText(String.valueOf(convertTime(mMediaDuration)));
                    }

                    mDurationSet = true;

                    setProgressVisibility(true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                Log.i(TAG, "[main]TotalDurationUpdateTask:onPostExecute:result is null");
            }
        }
    }


    /**
     * Fetches media info from a RemoteMediaPlayer; on success it only sets mMediaTitleSet, which
     * stops setStatusText from requesting it again.
     */
    private class MediaTitleUpdateTask extends AsyncTask<Void, Void, MediaPlayerInfo> {
        @Override
        protected MediaPlayerInfo doInBackground(Void... voids) {
            int tid = android.os.Process.myTid();
            MediaPlayerInfo playerInfo = null;
            if (CastHelper.mCurrentDevice != null) {
                try {
                    Log.e(TAG, "[" + tid + "]MediaTitleUpdateTask:getMediaInfo ###########################################" + String.valueOf(((RemoteMediaPlayer) CastHelper.mCurrentDevice).getMediaInfo().get()));
                    if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                        playerInfo = ((RemoteMediaPlayer) CastHelper.mCurrentDevice).getMediaInfo().get();
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "[" + tid + "]InterruptedException msg=" + e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "[" + tid + "]ExecutionException msg=" + e);

                }
            }
            return playerInfo;
        }

        @Override
        protected void onPostExecute(MediaPlayerInfo result) {
            if (result != null) {

                Log.i(TAG, "[main]MediaTitleUpdateTask:onPostExecute:set mediaTitleView");

                setStatusAndTitleVisibility(true);

                mMediaTitleSet = true;
            }
        }
    }

    /**
     * This is used for sorting the list ascending
     */
    private static class RemoteMediaPlayerComp implements Comparator<Object> {
        /**
         * Orders devices by display name with String.compareTo, which is case-sensitive, so Zeta
         * sorts before alpha. Any object that is not a RemoteMediaPlayer is treated as a
         * CastDevice.
         */
        public int compare(Object left, Object right) {
            String leftName = "";
            String rightName = "";

            if (left instanceof RemoteMediaPlayer) {
                leftName = ((RemoteMediaPlayer) left).getName();
            } else {
                leftName = ((CastDevice) left).getFriendlyName();
            }

            if (right instanceof RemoteMediaPlayer) {
                rightName = ((RemoteMediaPlayer) right).getName();
            } else {
                rightName = ((CastDevice) right).getFriendlyName();
            }
            return leftName.compareTo(rightName);
        }
    }

    /**
     * Keeps CastHelper.mDeviceList in step with discovered Cast routes while registered. A device
     * already listed, or flagged by isDuplicateDevice, is removed and added again, so the list
     * holds the newest CastDevice object for it.
     */
    private MediaRouter.Callback mCastCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if (!CastHelper.mDeviceList.contains(device) &&
                    !CastHelper.isDuplicateDevice(device)) {
                Log.i(TAG, "Adding Device:" + device.getFriendlyName());
            } else {
                // remove the device and re-add to refresh the content
                CastHelper.mDeviceList.remove(device);
                Log.i(TAG, "Updating Device:" + device.getFriendlyName());
            }

            // add to the list
            CastHelper.mDeviceList.add(device);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if (CastHelper.mDeviceList.contains(device) ||
                    CastHelper.isDuplicateDevice(device)) {
                Log.i(TAG, "Removing Device:" + device.getFriendlyName());
                // The current device is dropped only when it is this route's device and a listener
                // exists; Monitor then ignores further RemoteMediaPlayer callbacks.
                if (device.equals(CastHelper.mCurrentDevice) && mListener != null) {
                    CastHelper.mCurrentDevice = null;
                }
                CastHelper.mDeviceList.remove(device);
            }
        }
    };

    /**
     * Receives cast session and playback events. A connection loads the media built by fling and
     * starts polling, while each failure stores its code in mStatus.mCastCondition and refreshes,
     * so setStatusText can show the matching message.
     */
    public VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onConnected() {
            Log.e(TAG, "chromecast connected");
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata,
                                           String sessionId, boolean wasLaunched) {
            try {
                // Loads mSelectedMedia with autoplay from position 0, whatever mStartPlaying says.
                CastHelper.mCastManager.loadMedia(mSelectedMedia, true, 0);
            } catch (Exception e) {
                handleFailure(e, "Error Loading Media", true);
            }
            restartCurrentPositionTimer();

            setStatusText();
            invalidateOptionsMenu();
        }

        @Override
        public boolean onApplicationConnectionFailed(int errorCode) {
            mStatus.mCastCondition = errorCode;
            setStatusText();
            return true;
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            mStatus.mCastCondition = errorCode;
            setStatusText();
            invalidateOptionsMenu();
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
            mStatus.mCastCondition = statusCode;
            setStatusText();
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            setStatusText();
            invalidateOptionsMenu();
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            setStatusText();
            invalidateOptionsMenu();
        }

        @Override
        public void onApplicationStatusChanged(String appStatus) {
            setStatusText();
        }
    };
}
