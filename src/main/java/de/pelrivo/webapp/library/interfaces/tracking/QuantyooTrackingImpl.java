/*
 * Implements QuantyooTracking as a no-op: isEnabled, hasConsentPrefKey and areCredentialsValid
 * return false, and the credentials document id and map are null. Every init, cleanup, consent,
 * save and event call returns without effect.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

public class QuantyooTrackingImpl implements QuantyooTracking {

    @Override
    public void init(Context context) {
        // nothing
    }

    @Override
    public void cleanUp() {
        // nothing
    }

    @Override
    public void setUserConsent(Context context, boolean isConsentGiven) {
       // nothing
    }

    @Override
    public boolean hasConsentPrefKey(Context context) {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Both this id and the credentials map below are null, so callers have to handle null from
     * this implementation.
     */
    @Override
    public String getQuantyooCredentialsDocId() {
        return null;
    }

    @Override
    public Map<String, Object> getQuantyooCredentials(Context context, String adjustDocId) {
        return null;
    }

    @Override
    public void saveQuantyooCredentials(Context context, Map<String, Object> adjustAuthData) {
       // nothing
    }

    @Override
    public boolean areCredentialsValid(Map<String, Object> adjustAuthData) {
        return false;
    }

    @Override
    public void fireGenericTrackingEvent(Context context, Map<String, Object> input) {
        // nothing
    }

    /**
     * The parameter names differ from the interface, but the positions still match its station id
     * and volume.
     */
    @Override
    public void fireStreamSettingEvent(Context context, String set, String setting) {
        // nothing
    }

    @Override
    public void fireMediaTrackingEvent(Context context, String identifier, Map<String, Object> value) {
        // nothing
    }

    @Override
    public void fireAppTrackingEvent(Context context, String tag) {
        // nothing
    }


}
