// Stand-in for the Amazon Fling SDK's MediaPlayerStatus: the state a Fling receiver reports.
// Not the real library.
package com.amazon.whisperplay.fling.media.service;

public class MediaPlayerStatus {

    public enum MediaState {
        NoSource,
        PreparingMedia,
        ReadyToPlay,
        Playing,
        Paused,
        Seeking,
        Finished,
        Error
    }

    public enum MediaCondition {
        Good
    }

    private final MediaState mState;
    private final MediaCondition mCondition;

    public MediaPlayerStatus(MediaState state, MediaCondition condition) {
        mState = state;
        mCondition = condition;
    }

    public MediaState getState() {
        return mState;
    }

    public MediaCondition getCondition() {
        return mCondition;
    }

    @Override
    public String toString() {
        return mState + "/" + mCondition;
    }
}
