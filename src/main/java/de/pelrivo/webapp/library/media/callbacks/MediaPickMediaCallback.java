/*
 * Receives a mixed image and video pick result and reports exactly one item: the first image if
 * any image was chosen, otherwise the first video. That item's original path is saved as the last
 * used media file, and the item is sent to the JavaScript dispatcher under the callback name.
 * Error reports are dropped.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.util.Log;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

/**
 * Callback implementation for Media picker (Image/Video).
 */
public class MediaPickMediaCallback implements MediaPickerCallback {

    private static final String TAG = MediaPickerCallback.class.getSimpleName();

    String callback;

    Context context;

    /**
     * Create callback implementation for Media picker (Image/Video).
     *
     * @param callback the JavaScript callback to which the selection
     *                 of media items should be reported.
     */
    public MediaPickMediaCallback(Context context, String callback) {
        this.callback = callback;

        this.context = context;
    }

    @Override
    public void onError(String s) {
    }

    @Override
    public void onMediaChosen(List<ChosenImage> imageList, List<ChosenVideo> videoList) {
        Log.d(TAG, "mediaChosen " + callback);

        // Images take precedence over videos, so with one image and two videos chosen only the
        // image is saved and dispatched. A null or empty list is skipped, and if both lists are
        // skipped nothing happens.
        if ((imageList != null) && (imageList.size() > 0)) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, imageList.get(0).getOriginalPath());

            /* Inform JavaScript handler. */
            if (JavaScriptDispatcher.getInstance() != null) {
                // The path is saved first, so it is stored even when no dispatcher instance exists
                // and the dispatch is skipped.
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callback, imageList.get(0));
            }
        } else if ((videoList != null) && (videoList.size() > 0)) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, videoList.get(0).getOriginalPath());

            /* Inform JavaScript handler. */
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callback, videoList.get(0));
            }
        }
    }
}
