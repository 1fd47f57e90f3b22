package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.kbeanie.multipicker.api.MediaPicker;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;

import java.io.File;

/**
 * This Class use for picking media files from gallery.
 */
public class MediaHelper {

    private final MediaPicker mediaPicker;

    private static final String TAG = MediaHelper.class.getSimpleName();

    /**
     * create media helper for picking from gallery and submit data back to media picker
     *
     * @param activity            current activity
     * @param mediaPickerCallback media picker callback
     */
    public MediaHelper(Activity activity, MediaPickerCallback mediaPickerCallback) {

        // The callback set here gets the picked media once setIntentData submits the activity
        // result. Thumbnails, preview images and metadata are generated.
        mediaPicker = new MediaPicker(activity);

        mediaPicker.setMediaPickerCallback(mediaPickerCallback);
        mediaPicker.shouldGenerateThumbnails(true); // create thumbnail
        mediaPicker.shouldGenerateMetadata(true); // create metadata
        mediaPicker.shouldGeneratePreviewImages(true);

        mediaPicker.setCacheLocation(400);
    }

    /**
     * create media helper for creating media file data
     */
    public MediaHelper() {
        // Without an activity the picker methods do nothing. chooseImageFromGallery still works
        // because it takes its own activity.
        mediaPicker = null;
    }

    /**
     * start media picker
     */
    public void picMediaFromGallery() {
        if (mediaPicker != null) {
            mediaPicker.pickMedia();
        }
    }

    /**
     * Use to set intent data to mediaPicker
     *
     * @param data Event Intent data
     */
    public void setIntentData(Intent data) {
        if (mediaPicker != null) {
            mediaPicker.submit(data);
        }
    }

    public static String getImageFilesDirectoryName() {
        return Environment.DIRECTORY_PICTURES;
    }

    /**
     * return external files directory of the app.
     *
     * @return directory file
     */
    public static File getFilesDirectory(Context context) {
        // May return null when external storage is unavailable.
        return context.getExternalFilesDir(null);
    }

    /**
     * Select image from gallery, the image will not be converted to Bitmap
     *
     * @param activity activity that receives the result
     */
    public void chooseImageFromGallery(Activity activity) {
        Intent chooseImageIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result goes to this activity's onActivityResult with request code 10009 and does not
        // pass through mediaPicker.
        activity.startActivityForResult(chooseImageIntent, 10009);
    }

}
