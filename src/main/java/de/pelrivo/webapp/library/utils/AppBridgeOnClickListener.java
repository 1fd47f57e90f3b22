package de.pelrivo.webapp.library.utils;

import android.content.DialogInterface;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Answers the page's dialog callback with the index of the clicked button: 0 positive (or the only
 * button), 1 negative, 2 neutral.
 */
public class AppBridgeOnClickListener implements DialogInterface.OnClickListener {
    private final String callback;

    public AppBridgeOnClickListener(String callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int index = which == DialogInterface.BUTTON_POSITIVE ? 0 : which == DialogInterface.BUTTON_NEGATIVE ? 1 : which == DialogInterface.BUTTON_NEUTRAL ? 2 : which;
        JavaScriptDispatcher.getInstance().dispatchDialogButtonClicked(callback, index);
    }
}
