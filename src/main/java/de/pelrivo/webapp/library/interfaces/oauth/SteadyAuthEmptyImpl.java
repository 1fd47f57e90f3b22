/*
 * Implements SteadyAuth with nothing enabled: isEnabled, hasConsentPrefKey and areCredentialsValid
 * return false, init, cleanUp, consent and save calls do nothing, and login and logout keep their
 * empty defaults.
 */
package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import java.util.Map;

public class SteadyAuthEmptyImpl implements SteadyAuth {

    @Override
    public void init(Context context) {

    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void setUserConsent(Context context, boolean isConsentGiven) {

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
     * Both the document id and the credentials map come back null, so callers have to handle null
     * from this implementation.
     */
    @Override
    public String getSteadyCredentialsDocId() {
        return null;
    }

    @Override
    public Map<String, Object> getSteadyCredentials(Context context, String adjustDocId) {
        return null;
    }

    @Override
    public void saveSteadyCredentials(Context context, Map<String, Object> steadyAuthData) {

    }

    @Override
    public boolean areCredentialsValid(Map<String, Object> steadyAuthData) {
        return false;
    }


}
