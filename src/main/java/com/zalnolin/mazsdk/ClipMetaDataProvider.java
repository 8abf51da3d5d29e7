package com.zalnolin.mazsdk;

import android.graphics.Rect;

/**
 * Callbacks that will be made on clicking clips
 *
 */
public interface ClipMetaDataProvider {
    /**
     * A clip needs more data to be shared
     * @param clipData The minimal clip data provided
     * @return The metadata associated with the clip
     */
    public StreamClipData getStreamMetaData(ClipDataForClip clipData);

    /**
     * Null fields mean the provider gave no value for them.
     */
    public class StreamClipData {
        /**
         * Source Url of the clip
         */
        public String mSourceUrl = null;

        /**
         * Alternate url to be shared instead, if any
         */
        public String mAlternateUrl = null;

        /**
         * Text for immediate sharing
         */
        public String mSharingText = null;

        /**
         * Subject line for immediate sharing
         */
        public String mSharingSubject = null;

        /**
         * Additional hashtags that are to be provided, for clip sharing
         */
        public String mHashTags = null;
    }

    /**
     * UNKNOWN stays in place when the request is not tied to a particular network.
     */
    public class ClipDataForClip {
        /**
         * Rect of the clip
         */
        public Rect mClipRect = null;

        /**
         * For which network this request is made
         */
        public StreamArcOptionType mForSharingNetwork = StreamArcOptionType.UNKNOWN;

    }
}
