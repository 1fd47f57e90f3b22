package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

/**
 * Helper class for Image picking and data extraction
 */
public class ImageHelper {

    private static final String TAG = ImageHelper.class.getSimpleName();
    private final ImagePicker imagePicker;

    /**
     * create image helper for picking from gallery and submit data back to image picker
     *
     * @param activity            current activity
     * @param imagePickerCallback image picker callback
     */
    public ImageHelper(Activity activity, ImagePickerCallback imagePickerCallback) {

        // The callback set here gets the picked image once setIntentData submits the activity
        // result, with thumbnails and metadata generated.
        imagePicker = new ImagePicker(activity);

        imagePicker.setImagePickerCallback(imagePickerCallback);
        imagePicker.shouldGenerateThumbnails(true); // create thumbnail
        imagePicker.shouldGenerateMetadata(true); // create metadata

        imagePicker.setCacheLocation(400);
    }

    /**
     * create image helper for creating image file data
     */
    public ImageHelper() {
        // Without an activity, picking and submitting both do nothing.
        imagePicker = null;
    }

    /**
     * start image picker
     */
    public void pickImageFromGallery() {
        if (imagePicker != null) {
            imagePicker.pickImage();
        }
    }

    /**
     * Use to set intent data to imagePickers
     *
     * @param data Event Intent data
     */
    public void setIntentData(Intent data) {
        if (imagePicker != null) {
            imagePicker.submit(data);
        }
    }

}
