package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import java.util.Map;

/**
 * SteadyAuth should implement the functions required to authenticate users with STEADY.
 * <p>
 * ---
 * <p>
 * SteadyAuth sollte die Funktionen implementieren, die zur Authentifizierung von Benutzern bei
 * STEADY erforderlich sind.
 */
public interface SteadyAuth {

    String TAG = "SteadyAuth";
    String SYNCHRONIZED_TAG = "STEADY_SYNC_TAG";

    /**
     * Defaults to the config document id "baseCfg", the same default that QuantyooTracking uses.
     */
    default String getSteadyConfigDocId() {
        return "baseCfg";
    }

    void init(Context context);

    void cleanUp();

    void setUserConsent(Context context, boolean isConsentGiven);

    boolean hasConsentPrefKey(Context context);

    boolean isEnabled();

    String getSteadyCredentialsDocId();

    /**
     * Credentials are looked up by document id. The empty implementation returns null here, so
     * callers must handle a null map.
     */
    Map<String, Object> getSteadyCredentials(Context context, String adjustDocId);

    void saveSteadyCredentials(Context context, Map<String, Object> steadyAuthData);

    boolean areCredentialsValid(Map<String, Object> steadyAuthData);

    /**
     * The login and logout hooks default to no-ops.
     */
    default void onSteadyLogin(Context context) {
    }

    default void onSteadyLogout(Context context) {
    }
}
