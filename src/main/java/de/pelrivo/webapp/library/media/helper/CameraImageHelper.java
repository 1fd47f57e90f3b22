package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for Image capturing, picking and data extraction
 */
public class CameraImageHelper {

    // region Constant
    private static final String TAG = CameraImageHelper.class.getSimpleName();
    //endregion

    //region Member
    private final CameraImagePicker cameraImagePicker;
    //endregion

    /**
     * create camera image helper for taking pictures and submit data back to image picker
     *
     * @param activity            current activity
     * @param imagePickerCallback image picker callback
     */
    public CameraImageHelper(Activity activity, ImagePickerCallback imagePickerCallback) {

        // The callback set here gets the image once setIntentData submits the activity result,
        // with thumbnails and metadata generated.
        cameraImagePicker = new CameraImagePicker(activity);
        cameraImagePicker.setImagePickerCallback(imagePickerCallback);
        cameraImagePicker.shouldGenerateThumbnails(true); // create thumbnail
        cameraImagePicker.shouldGenerateMetadata(true); // create metadata

        cameraImagePicker.setCacheLocation(400);
    }

    /**
     * create camera image helper for creating image file data
     */
    public CameraImageHelper() {
        // Without an activity there is no picker. The gallery and intent methods do nothing, and
        // takePicture must not be called.
        cameraImagePicker = null;
    }


    /**
     * create image file
     *
     * @return File; if set successfully, null on error
     */
    private File createImageFile(Context context) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // createTempFile adds random digits after this prefix, e.g.
        // "IMAGE_yyyyMMdd_HHmmss_123456.jpg", so names stay unique within one second.
        String imageFileName = "IMAGE_" + timeStamp + "_";
        // getExternalFilesDir returns null when external storage is unavailable; createTempFile
        // then uses the system temp directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File imageFile;
        try {
            imageFile = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
            imageFile = null;
        }

        if (imageFile != null) {
            Log.d(TAG, "Temp File Path :: " + imageFile.getName());
        }
        return imageFile;
    }

    /**
     * start pick image path. Use in main activity when pick image should
     * be started. Don't forget listen to ActivityResult
     */
    public String takePicture() {
        // There is no null check, so this needs the constructor with an activity. The image
        // arrives through the activity result.
        return cameraImagePicker.pickImage();
    }

    /**
     * start camera image picker
     */
    public void pickImageFromGallery() {
        if (cameraImagePicker != null) {
            // Same picker call as takePicture, but it is skipped without a picker and its return
            // value is dropped.
            cameraImagePicker.pickImage();
        }
    }

    /**
     * Use to set intent data to cameraImagePickers
     *
     * @param data Event Intent data
     */
    public void setIntentData(Intent data) {
        if (cameraImagePicker != null) {
            cameraImagePicker.submit(data);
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

}
