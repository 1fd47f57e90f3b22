// Stand-in for the push SDK (not served): told of notification events.
package com.pelrivo.breakingpush.smartnotification.listeners;

import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;

public interface KonsolePushListener {
    void onNotificationEvent(NotificationType notificationType, String reference, NotificationEvent action, String actionData, String payload);
}
