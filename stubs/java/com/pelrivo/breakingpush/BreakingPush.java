// Stand-in for the push SDK com.pelrivo.breakingpush (not served): no push server; subscriptions and
// configuration are kept on the device, deliverNotification hands an event to the push listeners.
package com.pelrivo.breakingpush;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BreakingPush {
    private static final String PREFS = "breakingpush";
    private static final String SUBSCRIPTIONS = "subscriptions";
    private static final String CONFIG_PREFIX = "config.";
    private static final BreakingPush INSTANCE = new BreakingPush();

    private final List<KonsolePushListener> pushListeners = new CopyOnWriteArrayList<>();
    private final List<PushConfigurationUpdateListener> configurationListeners = new CopyOnWriteArrayList<>();
    private SharedPreferences preferences;

    public static BreakingPush getInstance() {
        return INSTANCE;
    }

    /** Opens the device's push store; the device key is made once, the push key is the registration token. */
    public void onApplicationCreate(Context context, int flags) throws InitializationException {
        if (context == null) {
            throw new InitializationException("no context");
        }
        // a new process: no listener of an earlier one is left
        pushListeners.clear();
        configurationListeners.clear();
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (getConfiguration(ConfigurationManager.CONFIGURATION_KEY_DEVICE_KEY) == null) {
            addConfiguration(ConfigurationManager.CONFIGURATION_KEY_DEVICE_KEY, UUID.randomUUID().toString());
        }
        if (getConfiguration(ConfigurationManager.getConfigurationKeyPushKey()) == null) {
            addConfiguration(ConfigurationManager.getConfigurationKeyPushKey(), UUID.randomUUID().toString().replace("-", ""));
        }
    }

    public boolean isInitialized() {
        return preferences != null;
    }

    public void onMainActivityStart() {
    }

    public void subscribe(String channel) {
        List<String> channels = getSubscribedChannels();
        if (!channels.contains(channel)) {
            channels.add(channel);
            preferences.edit().putString(SUBSCRIPTIONS, String.join("\n", channels)).apply();
        }
    }

    public void unSubscribe(String channel) {
        List<String> channels = getSubscribedChannels();
        if (channels.remove(channel)) {
            preferences.edit().putString(SUBSCRIPTIONS, String.join("\n", channels)).apply();
        }
    }

    public List<String> getSubscribedChannels() {
        String stored = preferences.getString(SUBSCRIPTIONS, "");
        List<String> channels = new ArrayList<>();
        for (String channel : stored.split("\n")) {
            if (!channel.isEmpty()) channels.add(channel);
        }
        return channels;
    }

    public String getConfiguration(String key) {
        return preferences == null ? null : preferences.getString(CONFIG_PREFIX + key, null);
    }

    /** Stores the value and tells the configuration listeners what changed. */
    public void addConfiguration(String key, String value) {
        preferences.edit().putString(CONFIG_PREFIX + key, value).apply();
        Map<String, String> changed = Collections.singletonMap(key, value);
        for (PushConfigurationUpdateListener listener : configurationListeners) {
            listener.onConfigurationUpdated(changed);
        }
    }

    public void registerPushListener(KonsolePushListener listener) {
        if (!pushListeners.contains(listener)) pushListeners.add(listener);
    }

    public void unregisterPushListener(KonsolePushListener listener) {
        pushListeners.remove(listener);
    }

    public void registerConfigurationChangeListener(PushConfigurationUpdateListener listener) {
        if (!configurationListeners.contains(listener)) configurationListeners.add(listener);
    }

    public void unregisterConfigurationChangeListener(PushConfigurationUpdateListener listener) {
        configurationListeners.remove(listener);
    }

    /** What the push server's message does on a device: the registered listeners get a CREATED event. */
    public void deliverNotification(NotificationType type, String reference, String payload) {
        for (KonsolePushListener listener : pushListeners) {
            listener.onNotificationEvent(type, reference, NotificationEvent.CREATED, null, payload);
        }
    }
}
