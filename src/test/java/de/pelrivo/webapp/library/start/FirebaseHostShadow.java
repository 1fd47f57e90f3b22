package de.pelrivo.webapp.library.start;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Google's analytics service is not on this machine: the host keeps the events the app logs to FirebaseAnalytics. */
@Implements(FirebaseAnalytics.class)
public class FirebaseHostShadow {
    public static final List<Pair<String, Bundle>> EVENTS = new CopyOnWriteArrayList<>();
    /** The collection switch as the app set it last; null before it sets it. */
    public static volatile Boolean collectionEnabled;

    @Implementation
    protected void logEvent(String name, Bundle params) {
        EVENTS.add(Pair.create(name, params));
    }

    @Implementation
    protected void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
