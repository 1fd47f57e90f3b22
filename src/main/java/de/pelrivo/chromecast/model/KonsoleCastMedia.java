/*
 * An immutable media item to load remotely, made through the nested Builder. Only the content URL
 * is required. Title, subtitle and cover default to null, the start position to 0, the stream type
 * to MediaInfo.STREAM_TYPE_BUFFERED and the content type to Audio.
 */
package de.pelrivo.chromecast.model;

import com.google.android.gms.cast.MediaInfo;

/**
 * What KonsoleCast loads on the cast device.
 */
public class KonsoleCastMedia {
    private final String contentUrl;
    private final String title;
    private final String subTitle;
    private final String coverUrl;
    private final long startPos;
    private final int streamType;
    private final Builder.ContentType contentType;

    /**
     * Copies every builder field, so setter calls made on the Builder afterwards do not change an
     * object that was already built.
     */
    private KonsoleCastMedia(Builder builder) {
        contentUrl = builder.contentUrl;
        title = builder.title;
        subTitle = builder.subTitle;
        coverUrl = builder.coverUrl;
        startPos = builder.startPos;
        streamType = builder.streamType;
        contentType = builder.contentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getStartPos() {
        return startPos;
    }

    public int getStreamType() {
        return streamType;
    }

    /** The MIME type the receiver is told. */
    public String getContentType() {
        // Throws NullPointerException if setContentType(null) was called before build.
        return contentType.mimeType;
    }

    public static class Builder {
        public enum ContentType {
            /**
             * Only these two MIME types can be expressed; any other format needs a new constant.
             */
            Audio("audio/mpeg"), Video("video/mp4");

            final String mimeType;

            ContentType(String mimeType) {
                this.mimeType = mimeType;
            }
        }

        private final String contentUrl;
        private String title;
        private String subTitle;
        private String coverUrl;
        private long startPos;
        /**
         * Holds a MediaInfo stream type constant; setStreamType accepts any int without checking
         * it.
         */
        private int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        private ContentType contentType = ContentType.Audio;

        /**
         * The URL is not checked, so a null URL is carried into the built item.
         */
        public Builder(String contentUrl) {
            this.contentUrl = contentUrl;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public Builder setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        public Builder setStartPos(long startPos) {
            this.startPos = startPos;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setContentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current values, so one Builder can
         * produce several items.
         */
        public KonsoleCastMedia build() {
            return new KonsoleCastMedia(this);
        }
    }
}
