// Stand-in for the Usercentrics consent SDK (not served): a TCF vendor and its consent.
package com.usercentrics.sdk.services.tcf.interfaces;

public class TCFVendor {
    private final int id;
    private final Boolean consent;

    public TCFVendor(int id, Boolean consent) {
        this.id = id;
        this.consent = consent;
    }

    public int getId() {
        return id;
    }

    public Boolean getConsent() {
        return consent;
    }
}
