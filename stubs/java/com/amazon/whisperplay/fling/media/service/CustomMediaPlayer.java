// Stand-in for the Amazon Fling SDK's CustomMediaPlayer: only the nested types the app uses
// (the status listener and the seek modes). Not the real library.
package com.amazon.whisperplay.fling.media.service;

public interface CustomMediaPlayer {

    interface StatusListener {
        /** position is in milliseconds. */
        void onStatusChange(MediaPlayerStatus status, long position);
    }

    enum PlayerSeekMode {
        Absolute,
        Relative
    }
}
