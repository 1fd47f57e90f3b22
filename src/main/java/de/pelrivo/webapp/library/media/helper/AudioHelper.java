package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.AudioPicker;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;

/**
 * Helper class for Audio picking and data extraction
 */
public class AudioHelper {
    // region Member
    private final AudioPicker audioPicker;
    // endregion

    public AudioHelper(Activity activity, AudioPickerCallback audioPickerCallback) {
        // The callback set here gets the picked audio only after setIntentData submits the
        // activity result.
        audioPicker = new AudioPicker(activity);

        audioPicker.setAudioPickerCallback(audioPickerCallback);
    }


    /**
     * start audio picker
     */
    public void pickAudio() {
        // The picker's result comes back through the activity result, which must be passed to
        // setIntentData.
        if (audioPicker != null) {
            audioPicker.pickAudio();
        }
    }

    /**
     * give intent back to picker
     * @param data Intent
     */
    public void setIntentData(Intent data) {
        if (audioPicker != null) {
            audioPicker.submit(data);
        }
    }
}
