package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

/**
 * Helper class for Video picking and data extraction
 */
public class VideoHelper {

    private static final String TAG = VideoHelper.class.getSimpleName();
    private final VideoPicker videoPicker;

    /**
     * create video helper for picking from gallery and submit data back to videoPickers
     *
     * @param activity            current activity
     * @param videoPickerCallback video picker callback
     */
    public VideoHelper(Activity activity, VideoPickerCallback videoPickerCallback) {

        // The callback set here gets the picked video once setIntentData submits the activity
        // result, with preview images and metadata generated.
        videoPicker = new VideoPicker(activity);

        videoPicker.setVideoPickerCallback(videoPickerCallback);
        videoPicker.shouldGeneratePreviewImages(true); // create preview images
        videoPicker.shouldGenerateMetadata(true); // create metadata

        videoPicker.setCacheLocation(400);
    }

    /**
     * start video picker
     */
    public void pickVideoFromGallery() {
        // The result comes back through the activity result, which must be passed to
        // setIntentData.
        if (videoPicker != null) {
            videoPicker.pickVideo();
        }
    }

    /**
     * Use to set intent data to videoPickers
     *
     * @param data Event Intent data
     */
    public void setIntentData(Intent data) {
        if (videoPicker != null) {
            videoPicker.submit(data);
        }
    }
}
