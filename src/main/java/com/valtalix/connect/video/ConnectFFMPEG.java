/*
 * Declares a native base64 encoder whose library must be loaded before any call.
 */
package com.valtalix.connect.video;

public class ConnectFFMPEG {
    public static native String av_base64_encode(byte[] bytes);
}
