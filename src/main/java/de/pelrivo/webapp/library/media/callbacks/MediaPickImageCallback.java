/*
 * Receives the picker library's image result, saves the first chosen image's original path under
 * MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE through SettingsHelper, and then passes that image to
 * the JavaScript dispatcher under the stored callback name. Error reports are ignored.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.util.Log;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

/**
 * Callback implementation for Media picker (Image).
 */
public class MediaPickImageCallback implements ImagePickerCallback {

    /**
     * TAG is taken from MediaPickerCallback, not from this class, so the log lines carry that
     * interface's name.
     */
    private static final String TAG = MediaPickerCallback.class.getSimpleName();

    String callback;

    Context context;

    /**
     * Create callback implementation for Media picker (Image).
     *
     */
    public MediaPickImageCallback(Context context, String callback) {
        this.callback = callback;

        this.context = context;
    }

    @Override
    public void onError(String s) {
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        Log.d(TAG, "imageChosen " + callback);

        // Only the first image is used, so with three images chosen only the first is saved and
        // dispatched. An empty list leaves both the saved path and JavaScript untouched.
        if (list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());

            /* Inform JavaScript handler. */
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callback, list.get(0));
            }
        }
    }
}
