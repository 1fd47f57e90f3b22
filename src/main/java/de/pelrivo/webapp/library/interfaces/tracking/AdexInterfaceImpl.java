/*
 * Satisfies AdexInterface without tracking: isEnabled and hasConsentPrefKey return false, and the
 * init, consent, advertising id, device contact and cleanup calls return at once.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * Empty Adex implementation
 */
public class AdexInterfaceImpl implements AdexInterface {

    @Override
    public void init(Context context) {

    }

    @Override
    public void setUserConsent(Context context, boolean isConsentGiven) {
        //empty
    }

    @Override
    public boolean hasConsentPrefKey(Context context) {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void requestIfaDeviceContact(Context context) {

    }

    @Override
    public void fetchAndroidAdvertisingId(Context context) {
        //nothing
    }

    @Override
    public void cleanUp() {
        //nothing
    }
}
