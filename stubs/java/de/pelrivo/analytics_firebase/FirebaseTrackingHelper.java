// Stand-in for the analytics_firebase module (absent): hands events on to the served FirebaseAnalytics.
package de.pelrivo.analytics_firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTrackingHelper {
    public static final String EVENT_STREAM_START = "stream_start";
    public static final String EVENT_STREAM_STOP = "stream_stop";
    public static final String PARAM_STATION = "station";

    private static FirebaseTrackingHelper instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private FirebaseTrackingHelper(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized FirebaseTrackingHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseTrackingHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void trackEvent(String eventName, Bundle params) {
        firebaseAnalytics.logEvent(eventName, params);
    }

    public void onStreamStart(String station, Bundle params) {
        firebaseAnalytics.logEvent(EVENT_STREAM_START, withStation(station, params));
    }

    public void onStreamStop(String station, Bundle params) {
        firebaseAnalytics.logEvent(EVENT_STREAM_STOP, withStation(station, params));
    }

    private static Bundle withStation(String station, Bundle params) {
        Bundle bundle = params == null ? new Bundle() : new Bundle(params);
        bundle.putString(PARAM_STATION, station);
        return bundle;
    }
}
