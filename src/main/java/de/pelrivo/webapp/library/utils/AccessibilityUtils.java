package de.pelrivo.webapp.library.utils;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Moves input and accessibility focus to a view.
 */
public class AccessibilityUtils {
    public static void requestFocus(View view) {
        view.setFocusable(true);
        view.requestFocus();
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
}
