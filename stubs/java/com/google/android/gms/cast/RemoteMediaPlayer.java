// Stand-in for the Google Cast SDK's RemoteMediaPlayer: the media channel that exists while
// VideoCastManager is connected to a receiver. The app only tests it for null. Not the real
// library.
package com.google.android.gms.cast;

public final class RemoteMediaPlayer {
}
