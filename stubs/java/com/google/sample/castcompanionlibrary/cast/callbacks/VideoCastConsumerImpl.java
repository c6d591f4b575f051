// Stand-in for the Cast Companion Library's VideoCastConsumerImpl: the callbacks VideoCastManager
// delivers, all empty by default. Not the real library.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl {
    public VideoCastConsumerImpl() {
    }

    public void onConnected() {
    }

    public void onFailed(int resourceId, int statusCode) {
    }

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
            boolean wasLaunched) {
    }

    /** Returns true when the failure was handled. */
    public boolean onApplicationConnectionFailed(int errorCode) {
        return true;
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onApplicationStatusChanged(String appStatus) {
    }

    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }
}
