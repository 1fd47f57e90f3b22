// Stand-in for the push SDK (not served): what happened to a notification.
package com.pelrivo.breakingpush;

public enum NotificationEvent {
    CREATED, OPENED, DISMISSED
}
