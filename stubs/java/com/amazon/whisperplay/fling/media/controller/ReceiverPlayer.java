// Stand-in for a Fling receiver behind the Amazon Fling SDK's RemoteMediaPlayer: one TV named in
// connect.fling.receivers. It keeps what it was told to play and reports each change to its status
// listeners on the main looper. Not the real library.
package com.amazon.whisperplay.fling.media.controller;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaCondition;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * In this stub, each player keeps one receiver's playback state under its own lock and posts each
 * change to the status listeners on the main looper after releasing the lock. The Fling SDK sends
 * commands to the TV, and its futures complete when the TV answers. Here, every command runs on
 * the caller's thread and returns a future that is already complete. Unlike a real receiver, this
 * player's position never advances while Playing: it moves only on load and seek, and every status
 * reports the condition Good.
 */
final class ReceiverPlayer implements RemoteMediaPlayer {
    private static final String TAG = "ReceiverPlayer";

    private final String mName;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<CustomMediaPlayer.StatusListener> mListeners =
            new CopyOnWriteArrayList<>();

    private String mSource; // null while nothing is loaded
    private String mTitle;
    private MediaState mState = MediaState.NoSource;
    private long mPosition;
    private long mDuration; // 0 when the media does not tell
    private double mVolume = 1.0;
    private boolean mMute;

    ReceiverPlayer(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public synchronized AsyncFuture<Double> getVolume() {
        return done(mVolume);
    }

    @Override
    public synchronized AsyncFuture<Void> setVolume(double volume) {
        mVolume = Math.max(0, Math.min(1, volume));
        return done(null);
    }

    @Override
    public synchronized AsyncFuture<Void> setMute(boolean mute) {
        mMute = mute;
        return done(null);
    }

    @Override
    public synchronized AsyncFuture<Long> getPosition() {
        return done(mPosition);
    }

    @Override
    public synchronized AsyncFuture<Long> getDuration() {
        return done(mDuration);
    }

    @Override
    public synchronized AsyncFuture<MediaPlayerStatus> getStatus() {
        return done(new MediaPlayerStatus(mState, MediaCondition.Good));
    }

    @Override
    public synchronized AsyncFuture<MediaPlayerInfo> getMediaInfo() {
        return done(mSource == null ? null : new MediaPlayerInfo(mSource, mTitle));
    }

    @Override
    public AsyncFuture<Void> play() {
        return changeState(MediaState.Playing);
    }

    @Override
    public AsyncFuture<Void> pause() {
        return changeState(MediaState.Paused);
    }

    /** Unloads the media; the receiver then has no source. */
    @Override
    public AsyncFuture<Void> stop() {
        synchronized (this) {
            if (mSource == null) {
                return done(null);
            }
            mSource = null;
            mTitle = null;
            mPosition = 0;
            mDuration = 0;
            mState = MediaState.NoSource;
        }
        notifyStatus();
        return done(null);
    }

    @Override
    public AsyncFuture<Void> seek(CustomMediaPlayer.PlayerSeekMode mode, long position) {
        synchronized (this) {
            if (mSource == null) {
                return failed(new IllegalStateException("No media source to seek in"));
            }
            long target = mode == CustomMediaPlayer.PlayerSeekMode.Relative
                    ? mPosition + position : position;
            mPosition = Math.max(0, mDuration > 0 ? Math.min(target, mDuration) : target);
        }
        notifyStatus();
        return done(null);
    }

    @Override
    public AsyncFuture<Void> setMediaSource(String source, String title, boolean autoPlay,
            boolean playInBackground) {
        if (source == null) {
            return failed(new IllegalArgumentException("source is null"));
        }
        long duration = readDuration(source);
        synchronized (this) {
            mSource = source;
            mTitle = title;
            mPosition = 0;
            mDuration = duration;
            mState = autoPlay ? MediaState.Playing : MediaState.ReadyToPlay;
        }
        notifyStatus();
        return done(null);
    }

    @Override
    public AsyncFuture<Void> addStatusListener(CustomMediaPlayer.StatusListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
        return done(null);
    }

    @Override
    public AsyncFuture<Void> removeStatusListener(CustomMediaPlayer.StatusListener listener) {
        mListeners.remove(listener);
        return done(null);
    }

    /**
     * The position only moves on load and seek, and every change is reported at once, so there is
     * nothing to send on an interval.
     */
    @Override
    public AsyncFuture<Void> setPositionUpdateInterval(long intervalMs) {
        return done(null);
    }

    @Override
    public synchronized String toString() {
        return "Fling receiver \"" + mName + "\" [" + mState + (mMute ? ", muted" : "") + "]";
    }

    private AsyncFuture<Void> changeState(MediaState state) {
        synchronized (this) {
            if (mSource == null) {
                return failed(new IllegalStateException("No media source set"));
            }
            mState = state;
        }
        notifyStatus();
        return done(null);
    }

    private void notifyStatus() {
        final MediaPlayerStatus status;
        final long position;
        synchronized (this) {
            status = new MediaPlayerStatus(mState, MediaCondition.Good);
            position = mPosition;
        }
        mMainHandler.post(() -> {
            for (CustomMediaPlayer.StatusListener listener : mListeners) {
                listener.onStatusChange(status, position);
            }
        });
    }

    /**
     * Reads the media's length (ms) from the media itself, as a TV does when it opens the stream;
     * 0 when it cannot be read. It runs on the caller's thread, so every state change stays
     * synchronous.
     */
    private static long readDuration(String source) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(source, new HashMap<String, String>());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "Cannot read the duration of " + source, e);
            return 0;
        }
    }

    private static <V> AsyncFuture<V> done(V value) {
        return new DoneFuture<>(value, null);
    }

    private static <V> AsyncFuture<V> failed(Exception error) {
        return new DoneFuture<>(null, error);
    }

    /** A future that is complete from the start; get() never blocks. */
    private static final class DoneFuture<V> implements AsyncFuture<V> {
        private final V mValue;
        private final Exception mError;

        DoneFuture(V value, Exception error) {
            mValue = value;
            mError = error;
        }

        @Override
        public void getAsync(FutureListener<V> listener) {
            listener.futureIsNow(this);
        }

        @Override
        public V get() throws ExecutionException {
            if (mError != null) {
                throw new ExecutionException(mError);
            }
            return mValue;
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws ExecutionException {
            return get();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }
    }
}
