// Stand-in for the push SDK (not served): the kind of a notification.
package com.pelrivo.breakingpush;

public enum NotificationType {
    PUSH, SILENT
}
