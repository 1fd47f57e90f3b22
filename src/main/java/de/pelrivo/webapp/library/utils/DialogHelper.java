/*
 * Builds and shows an AlertDialog with a title, a message and up to three buttons. The shorter
 * overloads all call the nine-argument one, and the shown dialog is returned so callers can
 * dismiss it.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * System information dialogs the page asks for; an empty button text leaves that button out.
 */
public class DialogHelper {
    public static AlertDialog showCustomSystemInfoDialog(Activity activity, String title, String text, String button, DialogInterface.OnClickListener listener) {
        // Only a positive button is set; the negative and neutral texts stay null, so isNotEmpty
        // skips them.
        return showCustomSystemInfoDialog(activity, title, text, button, listener, null, null, null, null);
    }

    public static AlertDialog showCustomSystemInfoDialog(Activity activity, String title, String text,
                                                         String positive, DialogInterface.OnClickListener positiveListener,
                                                         String negative, DialogInterface.OnClickListener negativeListener,
                                                         String neutral, DialogInterface.OnClickListener neutralListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(text);
        // Null and "" both count as empty, so a listener passed with an empty text is dropped
        // together with its button.
        if (StringUtils.isNotEmpty(positive)) builder.setPositiveButton(positive, positiveListener);
        if (StringUtils.isNotEmpty(negative)) builder.setNegativeButton(negative, negativeListener);
        if (StringUtils.isNotEmpty(neutral)) builder.setNeutralButton(neutral, neutralListener);
        return builder.show();
    }

    public static AlertDialog showDefaultSystemInfoDialog(Activity activity, String title, String text) {
        // The OK text comes from the platform strings. The null listener still closes the dialog,
        // because AlertDialog buttons dismiss it on click.
        return showCustomSystemInfoDialog(activity, title, text, activity.getString(android.R.string.ok), null);
    }
}
