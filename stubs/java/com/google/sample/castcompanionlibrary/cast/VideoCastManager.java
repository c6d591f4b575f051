// Stand-in for the Cast Companion Library's VideoCastManager: a connection to one Cast receiver
// (a CastDevice found through the stand-in MediaRouter) that remembers what it was told to play
// and reports each change to the added consumers on the main looper. Not the real library.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouteSelector;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public class VideoCastManager {
    private static final String TAG = "VideoCastManager";

    // MediaStatus player states and idle reasons, the values the app switches on.
    private static final int PLAYER_STATE_IDLE = 1;
    private static final int PLAYER_STATE_PLAYING = 2;
    private static final int PLAYER_STATE_PAUSED = 3;
    private static final int IDLE_REASON_NONE = 0;
    private static final int IDLE_REASON_CANCELED = 2;

    private static VideoCastManager sInstance;

    private final MediaRouteSelector mSelector = new MediaRouteSelector();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<VideoCastConsumerImpl> mConsumers = new CopyOnWriteArraySet<>();

    // Connection and receiver state. mDevice is null while disconnected.
    private CastDevice mDevice;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private MediaInfo mMedia;
    private int mPlaybackStatus = PLAYER_STATE_IDLE;
    private int mIdleReason = IDLE_REASON_NONE;
    private long mPosition;
    private long mDuration; // 0 when the media does not tell
    private double mVolume = 1.0;
    private boolean mMute;

    private VideoCastManager() {
    }

    /**
     * Every argument is ignored, while the library builds its route selector from applicationId;
     * here the selector stays empty.
     */
    public static synchronized VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    /** The stand-in has none of the optional features (notifications, lock screen, ...). */
    public void enableFeatures(int capabilities) {
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mSelector;
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (consumer != null) {
            mConsumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        mConsumers.remove(consumer);
    }

    public synchronized boolean isConnected() {
        return mDevice != null;
    }

    /**
     * Connects to the device (a null device disconnects). The connection succeeds at once; the
     * consumers hear onConnected and onApplicationConnected on the main looper.
     */
    public void setDevice(CastDevice device) {
        if (device == null) {
            disconnect();
            return;
        }
        synchronized (this) {
            if (device.equals(mDevice)) {
                return; // already connected to it
            }
            clearSession();
            mDevice = device;
            mRemoteMediaPlayer = new RemoteMediaPlayer();
        }
        final String sessionId = UUID.randomUUID().toString();
        notifyConsumers(consumer -> {
            consumer.onConnected();
            consumer.onApplicationConnected(new ApplicationMetadata(), sessionId, true);
        });
    }

    /**
     * Consumers hear nothing here, while the library's disconnect reports onDisconnected to them.
     */
    public synchronized void disconnect() {
        clearSession();
        mDevice = null;
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        if (media == null) {
            throw new IllegalArgumentException("media is null");
        }
        long duration = readDuration(media.getContentId());
        synchronized (this) {
            checkConnectivity();
            mMedia = media;
            mDuration = duration;
            mPosition = Math.max(0, position);
            mPlaybackStatus = autoPlay ? PLAYER_STATE_PLAYING : PLAYER_STATE_PAUSED;
            mIdleReason = IDLE_REASON_NONE;
        }
        notifyConsumers(consumer -> {
            consumer.onRemoteMediaPlayerMetadataUpdated();
            consumer.onRemoteMediaPlayerStatusUpdated();
        });
    }

    public void play() throws TransientNetworkDisconnectionException, NoConnectionException {
        setPlaybackStatus(PLAYER_STATE_PLAYING);
    }

    public void pause() throws TransientNetworkDisconnectionException, NoConnectionException {
        setPlaybackStatus(PLAYER_STATE_PAUSED);
    }

    /** Ends the media session: the receiver goes idle with reason "canceled". */
    public void stop() throws TransientNetworkDisconnectionException, NoConnectionException {
        synchronized (this) {
            checkConnectivity();
            if (mMedia == null) {
                return;
            }
            clearMedia();
            mIdleReason = IDLE_REASON_CANCELED;
        }
        notifyConsumers(VideoCastConsumerImpl::onRemoteMediaPlayerStatusUpdated);
    }

    /** Seeks to position (ms, kept within the media) and plays from there. */
    public void seekAndPlay(int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        synchronized (this) {
            checkConnectivity();
            if (mMedia == null) {
                return;
            }
            mPosition = Math.max(0, mDuration > 0 ? Math.min(position, mDuration) : position);
        }
        setPlaybackStatus(PLAYER_STATE_PLAYING);
    }

    public synchronized long getCurrentMediaPosition()
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mPosition;
    }

    public synchronized long getMediaDuration()
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mDuration;
    }

    /** What the receiver was told to load; null while nothing is loaded. */
    public synchronized MediaInfo getRemoteMediaInformation()
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMedia;
    }

    public synchronized RemoteMediaPlayer getRemoteMediaPlayer() {
        return mRemoteMediaPlayer;
    }

    public synchronized int getPlaybackStatus() {
        return mPlaybackStatus;
    }

    public synchronized int getIdleReason() {
        return mIdleReason;
    }

    public synchronized void incrementVolume(double delta)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mVolume = Math.max(0, Math.min(1, mVolume + delta));
    }

    public synchronized boolean isMute()
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMute;
    }

    public synchronized void setMute(boolean mute)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mMute = mute;
    }

    private void setPlaybackStatus(int status)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        synchronized (this) {
            checkConnectivity();
            if (mMedia == null) {
                return; // nothing loaded to play or pause
            }
            mPlaybackStatus = status;
            mIdleReason = IDLE_REASON_NONE;
        }
        notifyConsumers(VideoCastConsumerImpl::onRemoteMediaPlayerStatusUpdated);
    }

    /**
     * Only NoConnectionException is ever thrown here, while the library throws
     * TransientNetworkDisconnectionException instead while it is reconnecting after a network
     * drop.
     */
    private void checkConnectivity() throws NoConnectionException {
        if (mDevice == null) {
            throw new NoConnectionException();
        }
    }

    private void clearSession() {
        clearMedia();
        mRemoteMediaPlayer = null;
        mIdleReason = IDLE_REASON_NONE;
    }

    private void clearMedia() {
        mMedia = null;
        mPosition = 0;
        mDuration = 0;
        mPlaybackStatus = PLAYER_STATE_IDLE;
    }

    /**
     * Reads the media's length (ms) from the media itself, as a TV does when it opens the stream;
     * 0 when it cannot be read. It runs on the caller's thread, so every state change stays
     * synchronous.
     */
    private static long readDuration(String url) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(url, new HashMap<String, String>());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "Cannot read the duration of " + url, e);
            return 0;
        }
    }

    private void notifyConsumers(final Consumer<VideoCastConsumerImpl> call) {
        mMainHandler.post(() -> {
            for (VideoCastConsumerImpl consumer : mConsumers) {
                call.accept(consumer);
            }
        });
    }
}
