/*
 * Adapts the platform MediaPlayer to the ConnectMediaPlayer interface. Calls go straight to one
 * platform player, while a single inner listener takes every platform callback, updates the shared
 * mPrepared and mError flags and forwards the event to whichever Connect listener is set at that
 * moment. The flags decide what may be asked of the platform player: setSurface checks isPlaying
 * only on a prepared player with no error, and getMediaInfo reads sizes only once prepared. The
 * usual order is setDataSource, prepareAsync, then start after onPrepared; reset or release ends a
 * session, and release also frees the Surface made by setDisplay.
 */
package com.valtalix.connect.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PersistableBundle;
import com.lorberia.sdk.impl.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * ConnectMediaPlayer over the platform's android.media.MediaPlayer. Callbacks arrive on the looper
 * of the thread that made the player (the main thread for views). The platform's error and info
 * codes have the same values as the MEDIA_ERROR_ and MEDIA_INFO_ constants and are passed on as
 * they are.
 */
public class ConnectAndroidMediaPlayer implements ConnectMediaPlayer {
	private static final String TAG = ConnectAndroidMediaPlayer.class.getSimpleName();
	private static final String PLAYER_NAME = "android.media.MediaPlayer";

	/**
	 * One platform player per instance, made in the constructor and never replaced, so a released
	 * instance has no way back to a working player.
	 */
	private final MediaPlayer mPlayer;

	/**
	 * Connect listeners are read only when a platform callback arrives, so each may be set,
	 * replaced or cleared with null at any time; a null one drops that event, or for error and
	 * info makes it count as unhandled.
	 */
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;

	/**
	 * Read only by getDataSource; reset clears it, but stop and release leave it in place.
	 */
	private String mDataSource;
	/**
	 * Made here from the SurfaceTexture given to setDisplay, so it is released here too.
	 */
	private Surface mTextureSurface;
	/**
	 * Set by onPrepared and cleared by prepareAsync, stop, reset and release, so it tracks whether
	 * the current source is ready for getMediaInfo and setSurface.
	 */
	private boolean mPrepared = false;
	/**
	 * Set by onError and cleared only when a new preparation starts or on reset.
	 */
	private boolean mError = false;
	private boolean mLogEnabled = false;
	private boolean mKeepInBackground = false;

	public ConnectAndroidMediaPlayer() {
		mPlayer = new MediaPlayer();
		// One listener object serves all seven platform events, so every event sees the same outer
		// fields.
		PlatformListener listener = new PlatformListener();
		mPlayer.setOnPreparedListener(listener);
		mPlayer.setOnCompletionListener(listener);
		mPlayer.setOnBufferingUpdateListener(listener);
		mPlayer.setOnSeekCompleteListener(listener);
		mPlayer.setOnVideoSizeChangedListener(listener);
		mPlayer.setOnErrorListener(listener);
		mPlayer.setOnInfoListener(listener);
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	/**
	 * Null detaches the video output, as setSurface(null) does.
	 */
	@Override
	public void setDisplay(SurfaceTexture surfaceTexture) {
		// The new Surface is attached before the old one is released, so the platform player never
		// holds a released Surface; passing the same SurfaceTexture again still wraps it in a
		// fresh Surface.
		Surface previous = mTextureSurface;
		mTextureSurface = surfaceTexture != null ? new Surface(surfaceTexture) : null;
		setSurface(mTextureSurface);
		if (previous != null) {
			previous.release();
		}
	}

	/**
	 * Null leaves only the sound playing; unless setKeepInBackground(true) was called, playback
	 * is then paused.
	 */
	@Override
	public void setSurface(Surface surface) {
		log("setSurface " + surface);
		mPlayer.setSurface(surface);
		// Short-circuit order matters: isPlaying is asked only of a prepared player with no
		// reported error. Example: with keepInBackground false, a prepared video playing and
		// setSurface(null), playback pauses; with it true, the sound goes on.
		if (surface == null && !mKeepInBackground && mPrepared && !mError && mPlayer.isPlaying()) {
			pause();
		}
	}

	@Override
	public void setDataSource(String path) throws IOException, IllegalArgumentException,
			SecurityException, IllegalStateException {
		log("setDataSource " + path);
		mPlayer.setDataSource(path);
		// Stored only after the platform call returns, so a path it rejects with an exception is
		// not remembered.
		mDataSource = path;
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		log("prepareAsync");
		// Both flags are cleared before the platform call, so isPlayable cannot show the previous
		// source's state while preparation runs; onPrepared or onError sets them again.
		mPrepared = false;
		mError = false;
		mPlayer.prepareAsync();
	}

	@Override
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	@Override
	public void start() throws IllegalStateException {
		log("start");
		mPlayer.start();
	}

	@Override
	public void stop() throws IllegalStateException {
		log("stop");
		mPlayer.stop();
		// The platform player must be prepared again after stop before it can start, so isPlayable
		// turns false here.
		mPrepared = false;
	}

	@Override
	public void pause() throws IllegalStateException {
		log("pause");
		mPlayer.pause();
	}

	/**
	 * The platform honours this only for output given as a SurfaceHolder; with a Surface the
	 * owning view keeps the screen on.
	 */
	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		mPlayer.setScreenOnWhilePlaying(screenOn);
	}

	/**
	 * Display size: the platform has already applied the pixel aspect ratio and the rotation.
	 */
	@Override
	public int getVideoWidth() {
		return mPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mPlayer.getVideoHeight();
	}

	@Override
	public long getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	@Override
	public long getDuration() {
		return mPlayer.getDuration();
	}

	@Override
	public void release() {
		log("release");
		// The platform player is released before the texture Surface, so the Surface is not freed
		// while the player still holds it.
		mPlayer.release();
		mPrepared = false;
		if (mTextureSurface != null) {
			mTextureSurface.release();
			mTextureSurface = null;
		}
	}

	@Override
	public void reset() {
		log("reset");
		mPlayer.reset();
		mPrepared = false;
		mError = false;
		mDataSource = null;
	}

	/**
	 * The platform takes int milliseconds; later positions are cut to Integer.MAX_VALUE.
	 */
	@Override
	public void seekTo(long msec) throws IllegalStateException {
		log("seekTo " + msec);
		// Negative positions become 0 and anything past Integer.MAX_VALUE becomes
		// Integer.MAX_VALUE before the int cast; for example -500 seeks to 0 and 3000000000 seeks
		// to 2147483647.
		mPlayer.seekTo((int) Math.max(0, Math.min(msec, Integer.MAX_VALUE)));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setAudioStreamType(int streamtype) {
		mPlayer.setAudioStreamType(streamtype);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		mPlayer.setVolume(leftVolume, rightVolume);
	}

	/**
	 * Sizes and duration once prepared; codecs and MIME types from the platform's metrics where it
	 * reports them (API 26 on).
	 */
	@Override
	public ConnectMediaInfo getMediaInfo() {
		ConnectMediaInfo info = new ConnectMediaInfo();
		info.mMediaPlayerName = PLAYER_NAME;
		ConnectMediaMeta meta = new ConnectMediaMeta();
		// Before onPrepared the duration and sizes stay 0, the values ConnectMediaMeta starts
		// with.
		if (mPrepared) {
			meta.mDurationMs = mPlayer.getDuration();
			meta.mVideoWidth = mPlayer.getVideoWidth();
			meta.mVideoHeight = mPlayer.getVideoHeight();
		}
		// Below API 26 the decoder names and MIME types stay null; on newer systems any metric the
		// platform leaves out also comes back null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PersistableBundle metrics = mPlayer.getMetrics();
			if (metrics != null) {
				info.mVideoDecoder = metrics.getString(MediaPlayer.MetricsConstants.CODEC_VIDEO);
				info.mAudioDecoder = metrics.getString(MediaPlayer.MetricsConstants.CODEC_AUDIO);
				meta.mVideoMimeType = metrics.getString(MediaPlayer.MetricsConstants.MIME_TYPE_VIDEO);
				meta.mAudioMimeType = metrics.getString(MediaPlayer.MetricsConstants.MIME_TYPE_AUDIO);
			}
		}
		info.mMeta = meta;
		return info;
	}

	/**
	 * When on, each call that changes the player's state is logged.
	 */
	@Override
	public void setLogEnabled(boolean enable) {
		mLogEnabled = enable;
	}

	/**
	 * True once the data source is prepared and no error has been reported since.
	 */
	@Override
	public boolean isPlayable() {
		return mPrepared && !mError;
	}

	/**
	 * Whether playback goes on, sound only, when the video output is taken away (see setSurface).
	 */
	@Override
	public void setKeepInBackground(boolean keepInBackground) {
		mKeepInBackground = keepInBackground;
	}

	/**
	 * The platform reports display sizes, so the sample aspect ratio left to apply is 1:1.
	 */
	@Override
	public int getVideoSarNum() {
		return 1;
	}

	@Override
	public int getVideoSarDen() {
		return 1;
	}

	/**
	 * The platform renders rotated videos upright itself, so no rotation is left to apply.
	 */
	@Override
	public int getVideoRotate() {
		return 0;
	}

	@Override
	public String getDataSource() {
		return mDataSource;
	}

	@Deprecated
	@Override
	public void setWakeMode(Context context, int mode) {
		mPlayer.setWakeMode(context, mode);
	}

	private void log(String message) {
		if (mLogEnabled) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Passes the platform's callbacks on with this player as their source.
	 */
	private class PlatformListener implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			log("onPrepared");
			// Set before the Connect listener runs, so a listener that calls isPlayable or
			// getMediaInfo from onPrepared already sees a prepared player.
			mPrepared = true;
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(ConnectAndroidMediaPlayer.this);
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			log("onCompletion");
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(ConnectAndroidMediaPlayer.this);
			}
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(ConnectAndroidMediaPlayer.this, percent);
			}
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			log("onSeekComplete");
			if (mOnSeekCompleteListener != null) {
				mOnSeekCompleteListener.onSeekComplete(ConnectAndroidMediaPlayer.this);
			}
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			log("onVideoSizeChanged " + width + "x" + height);
			if (mOnVideoSizeChangedListener != null) {
				// The sample aspect ratio passed on is always 1:1 from getVideoSarNum and
				// getVideoSarDen, because width and height are already display sizes.
				mOnVideoSizeChangedListener.onVideoSizeChanged(ConnectAndroidMediaPlayer.this,
						width, height, getVideoSarNum(), getVideoSarDen());
			}
		}

		/**
		 * Returning false makes the platform player call onCompletion next.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			log("onError " + what + "," + extra);
			// Set even when a listener handles the error, so isPlayable stays false until the next
			// prepareAsync or reset; with no listener the result is false.
			mError = true;
			return mOnErrorListener != null
					&& mOnErrorListener.onError(ConnectAndroidMediaPlayer.this, what, extra);
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			log("onInfo " + what + "," + extra);
			// False when no listener is set, which tells the platform the info event was not
			// handled.
			return mOnInfoListener != null
					&& mOnInfoListener.onInfo(ConnectAndroidMediaPlayer.this, what, extra);
		}
	}
}
