// Stand-in for the Amazon Fling SDK's MediaPlayerInfo: the source a Fling receiver was told to
// play, with its title. Not the real library.
package com.amazon.whisperplay.fling.media.service;

public class MediaPlayerInfo {
    private final String mSource;
    private final String mMetadata;

    public MediaPlayerInfo(String source, String metadata) {
        mSource = source;
        mMetadata = metadata;
    }

    public String getSource() {
        return mSource;
    }

    @Override
    public String toString() {
        return mMetadata + " <" + mSource + ">";
    }
}
