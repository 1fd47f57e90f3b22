package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;
import android.os.Bundle;

/**
 * No-op analytics module that accepts and drops every event, stream and consent call, so it can
 * stand in wherever the interface is required.
 */
public class FirebaseAnalyticsImpl implements FirebaseAnalyticsModuleInterface {
    @Override
    public void initFirebaseInstance(Context context) {
        //nothing to do
    }

    @Override
    public void trackEvent(String action, Bundle params) {
        //nothing to do
    }

    @Override
    public void onStreamStart(String action) {
        // nothing to do
    }

    @Override
    public void onStreamStop(String action) {
        // nothing to do
    }

    @Override
    public void setFirebaseDoNotTrack(Context context, boolean isUserConsent) {
        // nothing to do
    }

    @Override
    public void onStreamStartCar(String action) {
        // nothing to do
    }

    @Override
    public void onStreamStopCar(String action) {
        // nothing to do
    }
}
