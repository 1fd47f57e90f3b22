/*
 * Dialog listener that sends the click to the page, passing the callback name given at
 * construction to the JavaScriptDispatcher singleton.
 */
package de.pelrivo.webapp.library.utils;

import android.content.DialogInterface;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Answers the page's dialog callback with the clicked button.
 */
public class AppBridgeOnClickListener implements DialogInterface.OnClickListener {
    private final String callback;

    public AppBridgeOnClickListener(String callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE (-1), or an item
        // index for list dialogs.
        JavaScriptDispatcher.getInstance().dispatchDialogButtonClicked(callback, which);
    }
}
