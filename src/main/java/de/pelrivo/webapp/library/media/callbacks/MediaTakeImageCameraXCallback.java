/*
 * Handles a camera-taken image given as a Uri. It saves the Uri string as the last used media file
 * and then hands the Uri to the dispatcher's camera picture handler with the callback name. No
 * picker interface is implemented, so callers call imageChosen themselves.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.net.Uri;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Callback implementation for Media take (Image).
 */
public class MediaTakeImageCameraXCallback {

    private static final String TAG = MediaTakeImageCameraXCallback.class.getSimpleName();

    String callback;

    Context context;

    /**
     * Create callback implementation for Media take (Image).
     *
     */
    public MediaTakeImageCameraXCallback(Context context, String callback) {
        this.callback = callback;

        this.context = context;
    }

    public void imageChosen(Uri imageUri) {

            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, imageUri.toString());

            /* Inform JavaScript handler. */
            JavaScriptDispatcher.getInstance().dispatchTakePictureClickedCameraX(callback, imageUri);

    }
}
