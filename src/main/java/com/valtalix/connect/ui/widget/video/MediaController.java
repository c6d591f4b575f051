/*
 * Shows controls in a PopupWindow whose content is this FrameLayout, placed at the bottom of the
 * anchor view each time show() opens it. Two runnables on one main-thread Handler drive it:
 * mShowProgress refreshes the bar and times while playing, and mFadeOut hides the window after the
 * timeout. show() restarts both and hide() cancels both. mDragging marks a seek-bar drag, during
 * which refreshes stop and the popup stays up. The bar works in thousandths of the duration, and
 * positionOf turns those into milliseconds.
 */
package com.valtalix.connect.ui.widget.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valtalix.connect.R;

/**
 * Playback controls for a VideoView: play/pause, a seek bar and the current and total times. They
 * float in a popup window along the bottom edge of the video view and hide themselves after 3
 * seconds without use. The VideoView given by setMediaController drives showing and hiding.
 */
public class MediaController extends FrameLayout {
	/**
	 * Milliseconds before the controls fade out.
	 */
	private static final int DEFAULT_TIMEOUT = 3000;
	/**
	 * The bar runs from 0 to 1000, so one step is a thousandth of the video.
	 */
	private static final int PROGRESS_MAX = 1000;

	private final PopupWindow mWindow;
	private final ImageButton mPauseButton;
	private final SeekBar mProgress;
	private final TextView mCurrentTime;
	private final TextView mEndTime;
	/**
	 * Main looper, so hide and the refreshes run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private VideoView mPlayer;
	private View mAnchor;
	private boolean mShowing = false;
	private boolean mDragging = false;
	private boolean mInstantSeeking = false;

	private final Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	/**
	 * Refreshes the bar and times on each whole second of the video while playing.
	 */
	private final Runnable mShowProgress = new Runnable() {
		@Override
		public void run() {
			long position = setProgress();
			if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
				// Waits for the next whole second: at 4300 ms the next refresh is 700 ms later. It
				// stops rescheduling once dragging, hidden or paused, and show() or
				// updatePausePlay starts it again.
				mHandler.postDelayed(this, 1000 - (position % 1000));
			}
		}
	};

	public MediaController(Context context) {
		super(context);
		// The layout must supply the four ids looked up below.
		LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
		mPauseButton = (ImageButton) findViewById(R.id.media_controller_play_pause);
		mProgress = (SeekBar) findViewById(R.id.media_controller_seekbar);
		mCurrentTime = (TextView) findViewById(R.id.media_controller_time_current);
		mEndTime = (TextView) findViewById(R.id.media_controller_time_total);

		mPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
					} else {
						mPlayer.start();
					}
				}
				// Any press also shows the controls and restarts the fade timer.
				show(DEFAULT_TIMEOUT);
			}
		});
		mProgress.setMax(PROGRESS_MAX);
		mProgress.setOnSeekBarChangeListener(mSeekListener);

		// The popup's content is this view; its width is set to the anchor's in show().
		mWindow = new PopupWindow(this, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * True: the video follows the seek bar while it is dragged. False: it seeks once, when the
	 * bar is let go.
	 */
	public void setInstantSeeking(boolean seekWhenDragging) {
		mInstantSeeking = seekWhenDragging;
	}

	public boolean isShowing() {
		return mShowing;
	}

	void setMediaPlayer(VideoView player) {
		mPlayer = player;
		updatePausePlay();
	}

	/**
	 * The controls are shown over the bottom edge of this view.
	 */
	void setAnchorView(View anchor) {
		mAnchor = anchor;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mPauseButton.setEnabled(enabled);
		mProgress.setEnabled(enabled);
	}

	void show() {
		show(DEFAULT_TIMEOUT);
	}

	/**
	 * timeout 0 keeps the controls up until hide(). Nothing is shown while the anchor is not in a
	 * window.
	 */
	void show(int timeout) {
		// A second show() while the controls are up does not move the window; it only refreshes
		// and restarts the timers.
		if (!mShowing && mAnchor != null && mAnchor.getWindowToken() != null) {
			int width = mAnchor.getWidth();
			// Measured at the anchor's width to learn the controls' height before placing them.
			measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int[] location = new int[2];
			mAnchor.getLocationOnScreen(location);
			mWindow.setWidth(width);
			// The top goes at the anchor's bottom minus the controls' height, so the controls sit
			// inside the anchor's bottom edge. For example, an anchor at y 200 and 600 tall, with
			// controls 120 tall, gives y 680.
			mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, location[0],
					location[1] + mAnchor.getHeight() - getMeasuredHeight());
			mShowing = true;
		}
		updatePausePlay();
		// Removing before posting keeps at most one refresh chain running.
		mHandler.removeCallbacks(mShowProgress);
		mHandler.post(mShowProgress);

		// The old fade is always cancelled, so each show() starts a new timeout, and timeout 0
		// sets none.
		mHandler.removeCallbacks(mFadeOut);
		if (timeout > 0) {
			mHandler.postDelayed(mFadeOut, timeout);
		}
	}

	void hide() {
		mHandler.removeCallbacks(mFadeOut);
		mHandler.removeCallbacks(mShowProgress);
		if (mShowing) {
			mWindow.dismiss();
			mShowing = false;
		}
	}

	/**
	 * Called by the video view when playback starts, pauses or ends.
	 */
	void updatePausePlay() {
		boolean playing = mPlayer != null && mPlayer.isPlaying();
		mPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
		// Restarts refreshing when playback resumes, because mShowProgress stops itself while
		// paused.
		if (playing && mShowing && !mDragging) {
			mHandler.removeCallbacks(mShowProgress);
			mHandler.post(mShowProgress);
		}
	}

	/**
	 * Returns the position shown, in ms.
	 */
	private long setProgress() {
		if (mPlayer == null || mDragging) {
			// Also stops the refresh chain: mShowProgress does not repost while dragging, so the 0
			// is not used.
			return 0;
		}
		long position = mPlayer.getCurrentPosition();
		long duration = mPlayer.getDuration();
		if (duration > 0) {
			// Multiplied before dividing, in long. For example, 90 000 ms of 360 000 gives 1000 ×
			// 90000 / 360000 = 250.
			mProgress.setProgress((int) (PROGRESS_MAX * position / duration));
			mEndTime.setText(formatTime(duration));
		} else {
			// getDuration gives -1 before the video is prepared, so the bar is reset and the total
			// time left blank.
			mProgress.setProgress(0);
			mEndTime.setText("");
		}
		// Buffer percentage 0–100 rescaled to the bar: 40% gives 400.
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * PROGRESS_MAX / 100);
		mCurrentTime.setText(formatTime(position));
		return position;
	}

	private static String formatTime(long ms) {
		// formatElapsedTime takes seconds, so 125 400 ms becomes 125 s, shown as minutes and
		// seconds.
		return DateUtils.formatElapsedTime(ms / 1000);
	}

	private long positionOf(int progress) {
		long duration = mPlayer != null ? mPlayer.getDuration() : 0;
		// The inverse of the bar mapping: progress 250 on a 360 000 ms video gives 90 000 ms. It
		// is 0 while the duration is unknown.
		return duration > 0 ? duration * progress / PROGRESS_MAX : 0;
	}

	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mDragging = true;
			// Stay up while dragging; the refresh would move the bar under the finger.
			show(0);
			// show(0) has just posted a refresh; this removes it again.
			mHandler.removeCallbacks(mShowProgress);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// setProgress also triggers this callback; only moves made by the user seek or update
			// the time.
			if (!fromUser || mPlayer == null) {
				return;
			}
			long position = positionOf(progress);
			if (mInstantSeeking) {
				mPlayer.seekTo(position);
			}
			// The time follows the finger, because setProgress does not update it while dragging.
			mCurrentTime.setText(formatTime(position));
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			if (!mInstantSeeking && mPlayer != null) {
				mPlayer.seekTo(positionOf(bar.getProgress()));
			}
			mDragging = false;
			// mDragging is cleared first, so this show() restarts the refresh chain along with a
			// normal fade.
			show(DEFAULT_TIMEOUT);
		}
	};
}
