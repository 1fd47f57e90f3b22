// Stand-in for the Usercentrics consent SDK (not served): the settings id the app configures.
package com.usercentrics.sdk;

public class UsercentricsOptions {
    private final String settingsId;

    public UsercentricsOptions(String settingsId) {
        this.settingsId = settingsId;
    }

    public String getSettingsId() {
        return settingsId;
    }
}
