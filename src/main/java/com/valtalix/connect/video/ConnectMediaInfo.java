/*
 * Public fields for the player name, metadata, and the decoder names used for video and audio.
 */
package com.valtalix.connect.video;

public class ConnectMediaInfo {
    public String mMediaPlayerName;

    public ConnectMediaMeta mMeta;

	public String mVideoDecoder;
	public String mVideoDecoderImpl;
	public String mAudioDecoder;
	public String mAudioDecoderImpl;

}
