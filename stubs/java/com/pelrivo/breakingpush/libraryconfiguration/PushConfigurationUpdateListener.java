// Stand-in for the push SDK (not served): told of configuration changes.
package com.pelrivo.breakingpush.libraryconfiguration;

import java.util.Map;

public interface PushConfigurationUpdateListener {
    void onConfigurationUpdated(Map<String, String> changedConfig);
}
