/*
 * Holds one playable media entry, with its URLs, metadata, position, speed, tracking and download
 * data, for Gson and Java serialization.
 */
package de.pelrivo.webapp.library.utils;

import android.os.Bundle;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PlaylistMediaItem implements Serializable {
    @Expose public String tag, url, subtitleUrl, metaTitle, metaArtist, metaCover, trackingIVWCategory, trackingTitle;
    @Expose public long pos, posDTTS;
    @Expose public double playbackSpeed = 1d;
    @Expose public int rememberTimeout;
    @Expose public boolean rememberLastPos;
    @Expose public String metaUrl;

    // This field has no @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation skips
    // it.
    public Bundle playBundle;
    @Expose public String downloadID;
}
