// Stand-in for the Usercentrics consent SDK (not served): the consents after the user's choice.
package com.usercentrics.sdk;

import java.util.List;

public class UsercentricsConsentUserResponse {
    private final String controllerId;
    private final List<UsercentricsServiceConsent> consents;

    UsercentricsConsentUserResponse(String controllerId, List<UsercentricsServiceConsent> consents) {
        this.controllerId = controllerId;
        this.consents = consents;
    }

    public String getControllerId() {
        return controllerId;
    }

    public List<UsercentricsServiceConsent> getConsents() {
        return consents;
    }
}
