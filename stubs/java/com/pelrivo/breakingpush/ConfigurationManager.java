// Stand-in for the push SDK (not served): the configuration keys.
package com.pelrivo.breakingpush;

public class ConfigurationManager {
    public static final String CONFIGURATION_KEY_PUSH_KEY = "pk";
    public static final String CONFIGURATION_KEY_DEVICE_KEY = "dk";

    public static String getConfigurationKeyPushKey() {
        return CONFIGURATION_KEY_PUSH_KEY;
    }
}
