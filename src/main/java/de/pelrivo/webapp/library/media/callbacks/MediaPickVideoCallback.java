package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.util.Log;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

/**
 * Callback implementation for Media picker (Video).
 */
public class MediaPickVideoCallback implements VideoPickerCallback {

    private static final String TAG = MediaPickerCallback.class.getSimpleName();

    String callback;

    Context context;

    /**
     * Create callback implementation for Media picker (Video).
     *
     * @param callback the JavaScript callback to which the selection
     *                 of media items should be reported.
     */
    public MediaPickVideoCallback(Context context, String callback) {
        this.callback = callback;

        this.context = context;
    }

    /**
     * Picker errors are ignored, and JavaScript is not told.
     */
    @Override
    public void onError(String s) {
    }

    @Override
    public void onVideosChosen(List<ChosenVideo> list) {
        Log.d(TAG, "videoChosen " + callback);

        // Only the first video is stored and reported; any others are ignored. An empty list
        // leaves the preference unchanged.
        if (list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());

            /* Inform JavaScript handler. */
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callback, list.get(0));
            }
        }
    }
}
