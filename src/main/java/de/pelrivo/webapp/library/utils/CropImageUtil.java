/*
 * Starts uCrop either from a camera uri or from a gallery file path, and each crop writes to a new
 * cache file named by the current time. getRealPathFromURI asks the content resolver for the DATA
 * column and falls back to the uri's own path.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Starts uCrop on a picture; the result comes back to the activity as UCrop.REQUEST_CROP.
 */
public class CropImageUtil {

    /** aspectRatio as "width:height" (for instance "16:9"); null or unreadable leaves it free. */
    public static void cropImageForCamera(Uri source, Activity activity, String aspectRatio) {
        UCrop crop = UCrop.of(source, croppedUri(activity));
        // Null becomes empty, and split drops empty tokens, so null gives no sides and "16:" gives
        // one. "16:9" sets a 16f by 9f ratio, while "a:b:c" leaves the ratio free.
        String[] sides = StringUtils.split(StringUtils.defaultString(aspectRatio), ':');
        if (sides.length == 2) {
            try {
                crop = crop.withAspectRatio(Float.parseFloat(sides[0]), Float.parseFloat(sides[1]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        crop.start(activity);
    }

    public static void cropImageForGallery(String path, Activity activity) {
        UCrop.of(Uri.fromFile(new File(path)), croppedUri(activity)).start(activity);
    }

    /** The file path behind a content or file uri. */
    public static String getRealPathFromURI(Uri uri, Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (path != null) return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri.getPath();
    }

    private static Uri croppedUri(Context context) {
        return Uri.fromFile(new File(context.getCacheDir(), System.currentTimeMillis() + "_cropped.jpg"));
    }
}
