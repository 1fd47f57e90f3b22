/*
 * Handles an image picked as a Uri rather than through the picker library. It saves the Uri's
 * string form as the last used media file and passes the Uri to the JavaScript dispatcher with the
 * callback name. It implements no picker interface, so callers invoke imageChosen directly.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.net.Uri;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Callback implementation for Media picker (Image).
 */
public class MediaPickImageCameraXCallback {

    private static final String TAG = MediaPickerCallback.class.getSimpleName();

    String callback;

    Context context;

    /**
     * Create callback implementation for Media picker (Camera X)
     *
     */
    public MediaPickImageCameraXCallback(Context context, String callback) {
        this.callback = callback;

        this.context = context;
    }


    public void imageChosen(Uri uri) {

            // The full Uri string is saved here, while the list-based callbacks save a file path.
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, uri.toString());

            /* Inform JavaScript handler. */
            JavaScriptDispatcher.getInstance().dispatchSelectMediaClickedCameraX(callback, uri);
    }

}
