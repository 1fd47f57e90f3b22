/*
 * Keeps a three-state tracking choice. When the setting is absent the state is NOT_SET; otherwise
 * the stored boolean maps to DO_NOT_TRACK or DO_TRACK. Setting the choice stores it and passes it
 * to both trackers the Application returns.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import de.pelrivo.webapp.library.Application;

/**
 * The user's global do-not-track choice, kept as a setting and handed to the trackers.
 */
public class AnalyticsHelper {
    public static final String PREF_DO_NOT_TRACK = "analytics.do.not.track";

    public enum TrackingState {
        NOT_SET, DO_TRACK, DO_NOT_TRACK
    }

    public static TrackingState getGlobalDoNotTrack(Context context) {
        if (!SettingsHelper.contains(context, PREF_DO_NOT_TRACK)) {
            return TrackingState.NOT_SET;
        }
        return SettingsHelper.getBoolean(context, PREF_DO_NOT_TRACK) ? TrackingState.DO_NOT_TRACK : TrackingState.DO_TRACK;
    }

    public static void setDoNotTrack(boolean doNotTrack, Application application, Context context) {
        SettingsHelper.set(context, PREF_DO_NOT_TRACK, doNotTrack);
        application.getFirebaseTracker().setFirebaseDoNotTrack(context, doNotTrack);
        // This tracker takes a tracking-enabled flag, so the value is inverted: a doNotTrack of
        // true passes false.
        application.getMatomoTracker().onTrackStatus(context, !doNotTrack);
    }
}
