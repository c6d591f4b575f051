package com.valtalix.connect.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.IOException;

/**
 * Error and info codes overlap: both UNKNOWN codes are 1. A code is therefore read by the listener
 * that delivers it, with error causes such as MEDIA_ERROR_IO arriving in extra.
 */
public interface ConnectMediaPlayer {
    /** Unspecified media player error.
     * @see ConnectMediaPlayer.OnErrorListener
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    /** Media server died. In this case, the application must release the
     * ConnectMediaPlayer object and instantiate a new one.
     * @see ConnectMediaPlayer.OnErrorListener
     */
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    /** The video is streamed and its container is not valid for progressive
     * playback i.e the video's index (e.g moov atom) is not at the start of the
     * file.
     * @see ConnectMediaPlayer.OnErrorListener
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /** File or network related operation errors. */
    public static final int MEDIA_ERROR_IO = -1004;
    /** Bitstream is not conforming to the related coding standard or file spec. */
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    /**
     * Bitstream is conforming to the related coding standard or file spec, but
     * the media framework does not support the feature. */
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    /** Some operation takes too long to complete. */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    /** Unspecified media player info.
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;

    /** The player just pushed the very first video frame for rendering.
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /** The video is too complex for the decoder: it can't decode frames fast
     *  enough. Possibly only the audio plays fine at this stage. 
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    /** MediaPlayer is temporarily pausing playback internally in order to
     * buffer more data.
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;

    /** MediaPlayer is resuming playback after filling buffers.
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    /** Bad interleaving means that a media has been improperly interleaved or not
     * interleaved at all, e.g has all the video samples first then all the audio
     * ones. Video is playing but a lot of disk seek may be happening.
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /** The media cannot be seeked (e.g live stream)
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /** ConnectMediaPlayer is reparsing the Read file due to e.g changes in the metadata.
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /** ConnectMediaPlayer starts playing next Read. This message is only sent when
     * it is set to loop.
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;

    /** ConnectMediaPlayer will filter out subtitle Read which have data types that are non supported.
     * @see ConnectMediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;

    interface OnPreparedListener {
        void onPrepared(ConnectMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(ConnectMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(ConnectMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp The ConnectMediaPlayer that is providing the notification.
         */
        void onSeekComplete(ConnectMediaPlayer mp);
    }

    /**
     * The ratio arrives as two ints, sar_num over sar_den, the same pair returned by
     * getVideoSarNum and getVideoSarDen.
     */
    interface OnVideoSizeChangedListener {
        public void onVideoSizeChanged(ConnectMediaPlayer mp, int width, int height, 
    		int sar_num, int sar_den);
    }

    interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp      the ConnectMediaPlayer the error pertains to
         * @param what    the type of error that has occurred:
         * <ul>
         * <li>{@link ConnectMediaPlayer#MEDIA_ERROR_UNKNOWN}
         * <li>{@link ConnectMediaPlayer#MEDIA_ERROR_SERVER_DIED}
         * </ul>
         * @param extra an extra code, specific to the error. Typically
         * implementation dependant. 
         * <ul>
         * <li>{@link ConnectMediaPlayer#MEDIA_ERROR_IO}
         * <li>{@link ConnectMediaPlayer#MEDIA_ERROR_MALFORMED}
         * <li>{@link ConnectMediaPlayer#MEDIA_ERROR_UNSUPPORTED}
         * <li>{@link ConnectMediaPlayer#MEDIA_ERROR_TIMED_OUT}
         * </ul>
         * @return True if the method handled the error, false if it didn't.
         * Returning false, or not having an OnErrorListener at all, will
         * cause the OnCompletionListener to be called.
         */
        boolean onError(ConnectMediaPlayer mp, int what, int extra);
    }

    /**
     * what carries a MEDIA_INFO_ code. For example, MEDIA_INFO_BUFFERING_START is followed by
     * MEDIA_INFO_BUFFERING_END when playback resumes after buffering.
     */
    interface OnInfoListener {
        boolean onInfo(ConnectMediaPlayer mp, int what, int extra);
    }

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setDisplay(SurfaceTexture sh);

    /**
     * Marked for API level 17; setDisplay with a SurfaceTexture is the other way to attach video
     * output.
     */
    @TargetApi(17)
	void setSurface(Surface surface);

    /**
     * It is declared to throw IllegalStateException, so whether the call succeeds depends on the
     * player's current state.
     */
    void setDataSource(String path)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * This returns before preparation finishes, so playback should start from OnPreparedListener
     * rather than right after this call.
     */
    public void prepareAsync() throws IllegalStateException;

    public boolean isPlaying();

    public void start() throws IllegalStateException;

    public void stop() throws IllegalStateException;

    public void pause() throws IllegalStateException;

    public void setScreenOnWhilePlaying(boolean screenOn);

    public int getVideoWidth();

    public int getVideoHeight();

    /**
     * Position and duration are longs, the same type seekTo takes in msec.
     */
    public long getCurrentPosition();

    public long getDuration();

    /**
     * After MEDIA_ERROR_SERVER_DIED the player must be released and a new instance created; the
     * old one is not reused.
     */
    public void release();

    public void reset();

    public void seekTo(long msec) throws IllegalStateException;

    public void setAudioStreamType(int streamtype);

    public void setVolume(float leftVolume, float rightVolume);

    public ConnectMediaInfo getMediaInfo();

    public void setLogEnabled(boolean enable);

    public boolean isPlayable();

    public void setKeepInBackground(boolean keepInBackground);

    /**
     * These two values form the same ratio that onVideoSizeChanged reports.
     */
    public int getVideoSarNum();
    public int getVideoSarDen();

    public int getVideoRotate();

    public String getDataSource();

    @Deprecated
	public void setWakeMode(Context context, int mode);


}
