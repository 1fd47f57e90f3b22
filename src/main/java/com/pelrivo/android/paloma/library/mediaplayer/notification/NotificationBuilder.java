/*
 * Keeps one shared NotificationBuilder in a static field, and the private constructor leaves
 * with() as the only way to get it. Each with() call replaces that shared instance with a fresh
 * one holding the given context. The protected chain methods return this without storing their
 * arguments.
 */
package com.pelrivo.android.paloma.library.mediaplayer.notification;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * NotificationBuilder
 */
public class NotificationBuilder {

    /**
     * Starts as an instance with no context until with() replaces it.
     */
    private static NotificationBuilder builder = new NotificationBuilder();

    private Context context;
    private String title;
    private String text;
    private String largeIconURL;
    private Bitmap largeIcon;
    private int smallIcon;

    private int notificationId = 1;


    private NotificationBuilder() {
    }


    /**
     * Writes the id onto the shared static instance rather than onto this, and returns that shared
     * instance.
     */
    private NotificationBuilder customID(int id) {
        NotificationBuilder.builder.notificationId = id;
        return NotificationBuilder.builder;
    }


    protected NotificationBuilder largeIcon(Context context) {
        return this;
    }


    protected NotificationBuilder largeIconURL(Context context) {
        return this;
    }


    protected NotificationBuilder smallIcon(int resId) {
        return this;
    }


    protected NotificationBuilder text(String text) {
        return this;
    }


    protected NotificationBuilder title(String title) {
        return this;
    }


    public static NotificationBuilder with(Context context) {
        NotificationBuilder.builder = new NotificationBuilder();
        NotificationBuilder.builder.context = context;
        return NotificationBuilder.builder;
    }

}
