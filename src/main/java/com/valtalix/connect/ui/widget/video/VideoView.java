/*
 * Tracks two states: mCurrentState, what the ConnectMediaPlayer is actually in, and mTargetState,
 * what the caller last asked for. Calls that need a prepared player act at once in a playback
 * state; otherwise they only set the target, which onPrepared and surfaceCreated then carry out,
 * and seeks wait in mSeekWhenPrepared the same way. openVideo releases any old player and makes a
 * new one for each path. Its listeners move mCurrentState, show or hide the buffering indicator,
 * and keep the attached MediaController's enabled state and button current. onMeasure sizes the
 * view from the video's dimensions, its sample aspect ratio and the chosen layout.
 */
package com.valtalix.connect.ui.widget.video;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import com.lorberia.sdk.impl.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.valtalix.connect.R;
import com.valtalix.connect.video.ConnectAndroidMediaPlayer;
import com.valtalix.connect.video.ConnectMediaPlayer;

import java.io.IOException;

/**
 * Plays one video, from a file path or an http URL, through a ConnectMediaPlayer. Calls made before
 * the video is prepared (start, pause, seekTo) are remembered and applied once it is. A
 * MediaController can be attached for on-screen controls, and a buffering indicator view is shown
 * while the video loads or buffers. A video that cannot be played shows a message and then ends
 * as if completed.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Layouts for setVideoLayout. ORIGIN: the video's own size, made smaller only if it does not
	 * fit. SCALE: as large as fits, keeping the aspect ratio. STRETCH: the whole view, ratio
	 * ignored. ZOOM: covers the whole view keeping the ratio, the overflow is cut off.
	 */
	public static final int VIDEO_LAYOUT_ORIGIN = 0;
	public static final int VIDEO_LAYOUT_SCALE = 1;
	public static final int VIDEO_LAYOUT_STRETCH = 2;
	public static final int VIDEO_LAYOUT_ZOOM = 3;

	private static final String TAG = VideoView.class.getSimpleName();

	/**
	 * Player states. Only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED allow playback calls
	 * (see isInPlaybackState).
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * Posts the completion call for a video that failed to open, so it arrives after openVideo
	 * returns.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private String mPath;
	private ConnectMediaPlayer mMediaPlayer;
	private int mCurrentState = STATE_IDLE;
	/**
	 * What the caller last asked for; it is set even when the player cannot act yet.
	 */
	private int mTargetState = STATE_IDLE;
	/**
	 * Milliseconds to seek to once prepared; 0 means no pending seek.
	 */
	private long mSeekWhenPrepared = 0;
	/**
	 * The last percentage the player reported for this video; openVideo resets it to 0.
	 */
	private int mBufferPercentage = 0;

	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Sample aspect ratio as numerator and denominator, 1/1 for square pixels. setVideoSize keeps
	 * both above 0.
	 */
	private int mVideoSarNum = 1;
	private int mVideoSarDen = 1;
	private int mVideoLayout = VIDEO_LAYOUT_SCALE;

	/**
	 * Null while the surface is gone; a player made in that time gets the surface in
	 * surfaceCreated.
	 */
	private Surface mSurface;
	private MediaController mMediaController;
	private View mMediaBufferingIndicator;
	private ConnectMediaPlayer.OnCompletionListener mOnCompletionListener;

	public VideoView(Context context) {
		super(context);
		initialize();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize() {
		getHolder().addCallback(this);
	}

	public void setMediaController(MediaController controller) {
		// A replaced controller is hidden, so its controls do not stay up.
		if (mMediaController != null && mMediaController != controller) {
			mMediaController.hide();
		}
		mMediaController = controller;
		if (mMediaController != null) {
			mMediaController.setMediaPlayer(this);
			mMediaController.setAnchorView(this);
			// Disabled until the video reaches a playback state.
			mMediaController.setEnabled(isInPlaybackState());
		}
	}

	/**
	 * Shown while the video is loading or buffering, gone otherwise.
	 */
	public void setMediaBufferingIndicator(View bufferingIndicator) {
		if (mMediaBufferingIndicator != null && mMediaBufferingIndicator != bufferingIndicator) {
			mMediaBufferingIndicator.setVisibility(View.GONE);
		}
		mMediaBufferingIndicator = bufferingIndicator;
		// A new indicator matches the current state at once: visible if the video is preparing.
		showBufferingIndicator(mCurrentState == STATE_PREPARING);
	}

	public void setOnCompletionListener(ConnectMediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	/**
	 * Opens the video at once (it starts loading), replacing any video playing here.
	 */
	public void setVideoPath(String path) {
		mPath = path;
		// A seek kept for the previous video must not apply to the new one.
		mSeekWhenPrepared = 0;
		// The target state is kept, so a start() called before setVideoPath still plays once the
		// new video is prepared.
		openVideo();
		requestLayout();
		invalidate();
	}

	public void start() {
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			// The playing state is set right after the player's start, without waiting for a
			// callback.
			mCurrentState = STATE_PLAYING;
			updateControls();
		}
		mTargetState = STATE_PLAYING;
	}

	public void pause() {
		// A player in a playback state that is not playing keeps its state; only the target
		// changes.
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
			updateControls();
		}
		mTargetState = STATE_PAUSED;
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	/**
	 * In ms. Before the video is prepared, the position is kept and sought to once it is.
	 */
	public void seekTo(long msec) {
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo(msec);
			// A seek in a playback state replaces any pending one.
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	/**
	 * In ms. Before the video is prepared, the position it will start from.
	 */
	public long getCurrentPosition() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getCurrentPosition();
		}
		// Before preparation this returns the pending seek, so the controller shows where playback
		// will begin.
		return mSeekWhenPrepared;
	}

	/**
	 * In ms; -1 while not known.
	 */
	long getDuration() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getDuration();
		}
		return -1;
	}

	int getBufferPercentage() {
		// 0 without a player; otherwise the last reported value.
		return mMediaPlayer != null ? mBufferPercentage : 0;
	}

	/**
	 * Stops and releases the player. A later start() needs a new setVideoPath.
	 */
	public void stopPlayback() {
		// Only a prepared player can be stopped; any other is just released.
		if (isInPlaybackState()) {
			mMediaPlayer.stop();
		}
		release();
		// Set after release, which keeps the target, so a later video does not start by itself.
		mTargetState = STATE_IDLE;
	}

	/**
	 * Shows the media controller when hidden, hides it when showing.
	 */
	public void toggleControls() {
		if (mMediaController == null) {
			return;
		}
		if (mMediaController.isShowing()) {
			mMediaController.hide();
		} else {
			mMediaController.show();
		}
	}

	/**
	 * One of the VIDEO_LAYOUT_ constants; applied at the next layout pass.
	 */
	public void setVideoLayout(int layout) {
		mVideoLayout = layout;
		requestLayout();
	}

	private boolean isInPlaybackState() {
		return mMediaPlayer != null && mCurrentState != STATE_ERROR
				&& mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
	}

	private void openVideo() {
		// Any previous player is released first, so the view holds at most one player.
		release();
		if (mPath == null) {
			return;
		}
		// Listeners are set before setDataSource, so no callback from the new player is missed.
		mMediaPlayer = new ConnectAndroidMediaPlayer();
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		mMediaPlayer.setOnInfoListener(mInfoListener);
		mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
		mBufferPercentage = 0;
		try {
			mMediaPlayer.setDataSource(mPath);
			// STREAM_MUSIC, so the volume keys control media volume during playback.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Without a surface yet, the player prepares without one, and surfaceCreated attaches
			// it later.
			if (mSurface != null) {
				mMediaPlayer.setSurface(mSurface);
			}
			mMediaPlayer.prepareAsync();
			// Set only after prepareAsync returns; if any earlier step throws, the catch below
			// handles it instead.
			mCurrentState = STATE_PREPARING;
			showBufferingIndicator(true);
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			Log.w(TAG, "Unable to open " + mPath, e);
			// No callback comes from a player that never opened; end the same way as one that
			// reports an error.
			mErrorListener.onError(mMediaPlayer, ConnectMediaPlayer.MEDIA_ERROR_UNKNOWN, ConnectMediaPlayer.MEDIA_ERROR_IO);
			// The failed player is captured because mMediaPlayer can be replaced before the posted
			// call runs.
			final ConnectMediaPlayer failed = mMediaPlayer;
			// Posted, not called, so the caller's listener runs after setVideoPath has returned.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mOnCompletionListener != null) {
						mOnCompletionListener.onCompletion(failed);
					}
				}
			});
		}
		// Leaves the controller disabled, since after openVideo the state is PREPARING, ERROR or
		// IDLE, none of them a playback state.
		updateControls();
	}

	/**
	 * Releases the player; the target state is kept.
	 */
	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// IDLE and a zero video size make isInPlaybackState false and let onMeasure fall back to
		// the default size until the next video is prepared.
		mCurrentState = STATE_IDLE;
		mVideoWidth = 0;
		mVideoHeight = 0;
		showBufferingIndicator(false);
		if (mMediaController != null) {
			mMediaController.hide();
			mMediaController.setEnabled(false);
		}
	}

	private void showBufferingIndicator(boolean show) {
		if (mMediaBufferingIndicator != null) {
			mMediaBufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Called after each state change, so the controller's enabled state and play/pause icon follow
	 * the player.
	 */
	private void updateControls() {
		if (mMediaController != null) {
			mMediaController.setEnabled(isInPlaybackState());
			mMediaController.updatePausePlay();
		}
	}

	private final ConnectMediaPlayer.OnPreparedListener mPreparedListener = new ConnectMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(ConnectMediaPlayer mp) {
			// Set before the seekTo and start below, which act only in a playback state.
			mCurrentState = STATE_PREPARED;
			showBufferingIndicator(false);
			setVideoSize(mp.getVideoWidth(), mp.getVideoHeight(), mp.getVideoSarNum(), mp.getVideoSarDen());
			// seekTo now reaches the player and clears the pending value: a seek to 30 000 ms made
			// while preparing is applied here, and mSeekWhenPrepared becomes 0.
			if (mSeekWhenPrepared != 0) {
				seekTo(mSeekWhenPrepared);
			}
			// Playback starts here only if start() was called earlier; otherwise the video waits,
			// prepared.
			if (mTargetState == STATE_PLAYING) {
				start();
			} else {
				updateControls();
			}
		}
	};

	private final ConnectMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new ConnectMediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(ConnectMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
			setVideoSize(width, height, sarNum, sarDen);
		}
	};

	private void setVideoSize(int width, int height, int sarNum, int sarDen) {
		// Repeated reports of the same size cause no new layout.
		if (width == mVideoWidth && height == mVideoHeight && sarNum == mVideoSarNum && sarDen == mVideoSarDen) {
			return;
		}
		mVideoWidth = width;
		mVideoHeight = height;
		// A ratio part of 0 or less becomes 1, so onMeasure never divides by zero.
		mVideoSarNum = sarNum > 0 ? sarNum : 1;
		mVideoSarDen = sarDen > 0 ? sarDen : 1;
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			// The surface keeps the video's own size; the compositor scales it to the view.
			getHolder().setFixedSize(mVideoWidth, mVideoHeight);
		}
		requestLayout();
	}

	private final ConnectMediaPlayer.OnCompletionListener mCompletionListener = new ConnectMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(ConnectMediaPlayer mp) {
			// An error state is kept, so a failed video is not shown as completed playback.
			if (mCurrentState != STATE_ERROR) {
				mCurrentState = STATE_PLAYBACK_COMPLETED;
			}
			// With the target completed, a returning surface does not restart playback.
			mTargetState = STATE_PLAYBACK_COMPLETED;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			updateControls();
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	/**
	 * Returns false, so the player goes on to onCompletion.
	 */
	private final ConnectMediaPlayer.OnErrorListener mErrorListener = new ConnectMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(ConnectMediaPlayer mp, int what, int extra) {
			Log.e(TAG, "Error " + what + "," + extra + " playing " + mPath);
			// Both states go to ERROR, so neither onPrepared nor surfaceCreated starts this player
			// again.
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			showBufferingIndicator(false);
			if (mMediaController != null) {
				mMediaController.hide();
			}
			updateControls();
			Toast.makeText(getContext(), R.string.media_error_cannot_play, Toast.LENGTH_LONG).show();
			return false;
		}
	};

	private final ConnectMediaPlayer.OnInfoListener mInfoListener = new ConnectMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(ConnectMediaPlayer mp, int what, int extra) {
			// Buffering start and end bracket a stall; rendering start also hides the indicator,
			// at the first frame.
			if (what == ConnectMediaPlayer.MEDIA_INFO_BUFFERING_START) {
				showBufferingIndicator(true);
			} else if (what == ConnectMediaPlayer.MEDIA_INFO_BUFFERING_END
					|| what == ConnectMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				showBufferingIndicator(false);
			}
			return true;
		}
	};

	private final ConnectMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new ConnectMediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(ConnectMediaPlayer mp, int percent) {
			// Only stored; the controller reads it through getBufferPercentage at its next
			// refresh.
			mBufferPercentage = percent;
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Kept so that a player made later in openVideo gets this surface.
		mSurface = holder.getSurface();
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(mSurface);
			// Resumes playback that surfaceDestroyed paused, but only while the caller's target is
			// still playing.
			if (mTargetState == STATE_PLAYING) {
				start();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * The player is kept and paused, so it can go on where it was when the surface
	 * comes back.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurface = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(null);
			// Only the current state changes; the target stays PLAYING, and surfaceCreated uses it
			// to resume.
			if (mCurrentState == STATE_PLAYING) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				}
				mCurrentState = STATE_PAUSED;
			}
		}
		if (mMediaController != null) {
			mMediaController.hide();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mMediaController != null) {
			// The popup is anchored to this view, so it is hidden before the view leaves its
			// window.
			mMediaController.hide();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize uses the spec's size for AT_MOST and EXACTLY, and the video size only for
		// UNSPECIFIED.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {
			// Display width over height, with the sample aspect ratio applied.
			float videoWidth = (float) mVideoWidth * mVideoSarNum / mVideoSarDen;
			// For example, 720×576 with ratio 16/15 gives a width of 768 and an aspect of 768/576
			// ≈ 1.33.
			float videoAspect = videoWidth / mVideoHeight;
			float viewAspect = (float) width / height;
			switch (mVideoLayout) {
			case VIDEO_LAYOUT_STRETCH:
				break;
			case VIDEO_LAYOUT_ZOOM:
				// View wider than the video: the width is kept and the height grows past the
				// view's. A 1920×1080 view with a 1.33 video gives a height of 1440.
				if (viewAspect > videoAspect) {
					height = (int) (width / videoAspect);
				} else {
					width = (int) (height * videoAspect);
				}
				break;
			case VIDEO_LAYOUT_ORIGIN:
				if (videoWidth <= width && mVideoHeight <= height) {
					width = (int) videoWidth;
					height = mVideoHeight;
					break;
				}
				// Too large: scale down as SCALE does.
			case VIDEO_LAYOUT_SCALE:
			default:
				// View wider than the video: the height is kept and the width shrinks. A 1920×1080
				// view with a 1.33 video gives 1440×1080.
				if (viewAspect > videoAspect) {
					width = (int) (height * videoAspect);
				} else {
					height = (int) (width / videoAspect);
				}
				break;
			}
		}
		setMeasuredDimension(width, height);
	}
}
