// Stand-in for the Google Cast SDK's ApplicationMetadata: handed to onApplicationConnected when
// the stand-in VideoCastManager connects to a receiver. The app never reads it. Not the real
// library.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
}
