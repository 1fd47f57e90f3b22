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
 * Callback implementation for Media record (Video).
 */
public class MediaRecordVideoCallback implements VideoPickerCallback {

    private static final String TAG = MediaPickerCallback.class.getSimpleName();

    String callback;

    Context context;

    /**
     * Create callback implementation for Media record (Video).
     *
     * @param callback the JavaScript callback to which the recording video
     *                 item should be reported.
     */
    public MediaRecordVideoCallback(Context context, String callback) {
        this.callback = callback;

        this.context = context;
    }

    @Override
    public void onError(String s) {
        // The error is only logged, and JavaScript is not told. A null message is not logged.
        if (s != null) {
            Log.e(TAG, s);
        }
    }

    @Override
    public void onVideosChosen(List<ChosenVideo> list) {
        Log.d(TAG, "videoChosen " + callback);

        // Stores the first recorded video and reports it through dispatchTakeVideoClicked. The
        // dispatcher is used without a null check, so it must exist when a recording arrives.
        if (list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());

            /* Inform JavaScript handler. */
            JavaScriptDispatcher.getInstance().dispatchTakeVideoClicked(callback, list.get(0));
        }
    }
}
