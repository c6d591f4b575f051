/*
 * Describes one playback option as a name paired with a string value.
 */
package com.valtalix.connect.video;

public interface ConnectAVFormatOption {
    String getName();

    String getValue();
}
