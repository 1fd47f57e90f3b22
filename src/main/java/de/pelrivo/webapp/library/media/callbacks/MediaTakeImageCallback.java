package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.util.Log;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

/**
 * Callback implementation for Media take (Image).
 */
public class MediaTakeImageCallback implements ImagePickerCallback {

    private static final String TAG = MediaTakeImageCallback.class.getSimpleName();

    String callback;

    Context context;

    /**
     * Create callback implementation for Media take (Image).
     *
     * @param callback the JavaScript callback to which the taken media
     *                 item should be reported.
     */
    public MediaTakeImageCallback(Context context, String callback) {
        this.callback = callback;

        this.context = context;
    }

    /**
     * Camera errors are ignored, and no JavaScript callback is called.
     */
    @Override
    public void onError(String s) {
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        Log.d(TAG, "imageChosen " + callback);

        // Only the first image is stored and reported through dispatchTakePictureClicked. The
        // dispatcher is used without a null check.
        if (list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());

            /* Inform JavaScript handler. */
            JavaScriptDispatcher.getInstance().dispatchTakePictureClicked(callback, list.get(0));
        }
    }
}
