package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for video capturing, picking and data extraction
 */
public class CameraVideoHelper {

    // region Constant
    private static final String TAG = CameraVideoHelper.class.getSimpleName();
    //endregion

    //region Member
    private final CameraVideoPicker cameraVideoPicker;
    //endregion

    /**
     * creates video helper for recording video and submit data back to videoPickerCallback
     *
     * @param activity             current activity
     * @param videoPickerCallback video picker callback
     */
    public CameraVideoHelper(Activity activity, VideoPickerCallback videoPickerCallback) {

        // The callback set here gets the video once setIntentData submits the activity result,
        // with preview images and metadata generated.
        cameraVideoPicker = new CameraVideoPicker(activity);
        cameraVideoPicker.setVideoPickerCallback(videoPickerCallback);
        cameraVideoPicker.shouldGeneratePreviewImages(true); // create preview images
        cameraVideoPicker.shouldGenerateMetadata(true); // create metadata

        cameraVideoPicker.setCacheLocation(400);
    }

    /**
     * create camera video helper for creating video file data
     */
    public CameraVideoHelper() {
        // Without an activity there is no picker. setIntentData does nothing, and recordVideo must
        // not be called.
        cameraVideoPicker = null;
    }


    /**
     * create image file
     *
     * @return File; if set successfully, null on error
     */
    private File createImageFile(Context context) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Makes an image file with a ".jpg" suffix. createTempFile adds random digits, e.g.
        // "IMAGE_yyyyMMdd_HHmmss_123456.jpg".
        String imageFileName = "IMAGE_" + timeStamp + "_";
        // This is null when external storage is unavailable, and createTempFile then uses the
        // system temp directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File imageFile;
        try {
            imageFile = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            // Errors are logged and turned into a null result.
            e.printStackTrace();
            imageFile = null;
        }

        if (imageFile != null) {
            Log.d(TAG, "Temp File Path :: " + imageFile.getName());
        }
        return imageFile;
    }

    /**
     * Use to set intent data to cameraVideoPickers
     *
     * @param data Event Intent data
     */
    public void setIntentData(Intent data) {
        if (cameraVideoPicker != null) {
            cameraVideoPicker.submit(data);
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
     * start recording
     * @return path of the video picker
     *
     * Use in main activity when video recording should
     * be started. Don't forget listen to ActivityResult
     */
    public String recordVideo() {
        // There is no null check, so this needs the constructor with an activity. The video
        // arrives through the activity result passed to setIntentData.
        return cameraVideoPicker.pickVideo();
    }
}
