/*
 * Contract for an audience module: setup with a Context, setting consent and checking for a stored
 * consent key, advertising identifier lookups, and a final cleanUp.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * The Adex audience module.
 */
public interface AdexInterface {
    void init(Context context);

    void setUserConsent(Context context, boolean isConsentGiven);

    boolean hasConsentPrefKey(Context context);

    boolean isEnabled();

    void requestIfaDeviceContact(Context context);

    void fetchAndroidAdvertisingId(Context context);

    void cleanUp();
}
