// Stand-in for the Google Cast SDK's MediaInfo: what the app asks a Cast receiver to load.
// Not the real library.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private String mContentType;
    private int mStreamType = STREAM_TYPE_BUFFERED;
    private MediaMetadata mMetadata;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    /** The URL of the media. */
    public String getContentId() {
        return mContentId;
    }

    @Override
    public String toString() {
        return mContentId + " (" + mContentType + ", stream type " + mStreamType + ", " + mMetadata + ")";
    }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            if (contentId == null) {
                throw new IllegalArgumentException("contentId cannot be null");
            }
            mInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        /**
         * Nothing is validated here, while the library's build() throws IllegalArgumentException
         * when the content type is empty or no stream type was set.
         */
        public MediaInfo build() {
            return mInfo;
        }
    }
}
