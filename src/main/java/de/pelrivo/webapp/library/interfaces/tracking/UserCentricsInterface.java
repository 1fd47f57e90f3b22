/*
 * Declares the consent UI calls: setup, showing the first or second consent layer inside a given
 * root view, and reading the session data string.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.view.ViewGroup;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;

import java.util.HashMap;
import java.util.Map;

public interface UserCentricsInterface {
    String USER_CENTRICS_CONSENT_PREFIX = "usercentrix_consent_";

    void initUserCentrics();

    void showUsercentricsFirstLayer(ViewGroup rootView);

    void showUsercentricsSecondLayer(ViewGroup rootView);

    String getUserSessionData();

    /**
     * By default returns a new empty HashMap and ignores the store, so callers get a modifiable
     * map unless this is overridden.
     */
    default Map<String, Object> getUserVendorConsent(LocalDocumentStore localStore) {
        return new HashMap<>();
    }
}
