/*
 * Declares the analytics calls: instance setup, generic events with a Bundle of parameters, stream
 * start and stop for phone and car playback, and the do-not-track switch.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;
import android.os.Bundle;

public interface FirebaseAnalyticsModuleInterface {
    void initFirebaseInstance(Context context);

    void trackEvent(String action, Bundle params);

    void onStreamStart(String station);

    void onStreamStop(String station);

    void setFirebaseDoNotTrack(Context context, boolean isUserConsent);

    void onStreamStartCar(String stationId);

    void onStreamStopCar(String stationId);
}
