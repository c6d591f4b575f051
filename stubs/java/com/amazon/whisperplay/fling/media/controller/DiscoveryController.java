// Stand-in for the Amazon Fling SDK's DiscoveryController: discovery reports the Fling receivers
// named (comma-separated) in the connect.fling.receivers system property, none when it is unset.
// Not the real library.
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryController {
    // One player per receiver name for the whole process, so a TV keeps its state across screens.
    private static final Map<String, ReceiverPlayer> sPlayers = new HashMap<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mStopped;

    public DiscoveryController(Context context) {
    }

    /** Reports every receiver named in connect.fling.receivers to the listener, on the main looper. */
    public void start(String playerId, final IDiscoveryListener listener) {
        mStopped = false;
        String names = System.getProperty("connect.fling.receivers");
        if (names == null) {
            return;
        }
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            final RemoteMediaPlayer player;
            synchronized (sPlayers) {
                player = sPlayers.computeIfAbsent(name, ReceiverPlayer::new);
            }
            mMainHandler.post(() -> {
                if (!mStopped) listener.playerDiscovered(player);
            });
        }
    }

    /** Ends discovery: reports not yet delivered are dropped. */
    public void stop() {
        mStopped = true;
    }

    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);

        void playerLost(RemoteMediaPlayer player);

        void discoveryFailure();
    }
}
