// Stand-in for the Amazon Fling SDK's RemoteMediaPlayer: a Fling receiver (TV) found by
// DiscoveryController. Every command returns a future that is already complete. Not the real
// library.
package com.amazon.whisperplay.fling.media.controller;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.concurrent.Future;

public interface RemoteMediaPlayer {

    String getName();

    AsyncFuture<Double> getVolume();

    AsyncFuture<Void> setVolume(double volume);

    AsyncFuture<Void> setMute(boolean mute);

    /** Milliseconds. */
    AsyncFuture<Long> getPosition();

    /** Milliseconds; 0 while unknown. */
    AsyncFuture<Long> getDuration();

    AsyncFuture<MediaPlayerStatus> getStatus();

    /** Null while no source is set. */
    AsyncFuture<MediaPlayerInfo> getMediaInfo();

    AsyncFuture<Void> play();

    AsyncFuture<Void> pause();

    AsyncFuture<Void> stop();

    AsyncFuture<Void> seek(CustomMediaPlayer.PlayerSeekMode mode, long position);

    AsyncFuture<Void> setMediaSource(String source, String title, boolean autoPlay,
            boolean playInBackground);

    AsyncFuture<Void> addStatusListener(CustomMediaPlayer.StatusListener listener);

    AsyncFuture<Void> removeStatusListener(CustomMediaPlayer.StatusListener listener);

    AsyncFuture<Void> setPositionUpdateInterval(long intervalMs);

    interface FutureListener<V> {
        void futureIsNow(Future<V> result);
    }

    interface AsyncFuture<V> extends Future<V> {
        void getAsync(FutureListener<V> listener);
    }
}
