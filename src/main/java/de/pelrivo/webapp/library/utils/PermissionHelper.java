package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;

/**
 * Eager singleton. The instance is created when the class loads, so getInstance never returns
 * null.
 */
public class PermissionHelper {
    private static final PermissionHelper instance = new PermissionHelper();

    /**
     * Constructor
     */
    private PermissionHelper() {
    }

    /**
     * Get the singleton instance
     *
     * @return the PermissionHelper instance
     */
    public static PermissionHelper getInstance() {
        synchronized (instance) {
            return instance;
        }
    }


    /**
     * Check if a permission is granted
     *
     * @param context    the context
     * @param permission the permission name to check
     * @return true if the permission is granted
     */
    public boolean permissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Request to the user a permission
     *
     * @param activity    the activity
     * @param requestCode the request code
     * @param permissions the list of permissions names
     * @return true if all the permissions are granted
     */
    private boolean requestPermission(Activity activity, int requestCode, String... permissions) {
        // A set, so a permission passed several times is requested only once.
        final HashSet<String> deniedPermissions = new HashSet<>();

        for (String item : permissions) {
            if (!permissionGranted(activity, item) && !deniedPermissions.contains(item)) {
                deniedPermissions.add(item);
            }
        }
        // Only missing permissions are requested. The user's answer arrives later in the
        // activity's onRequestPermissionsResult with requestCode, so false means "not granted
        // yet", not "denied".
        if (deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if the permissions are granted, if not ask the user to grant them
     *
     * @param activity    the activity
     * @param requestCode the request code
     * @param permissions the list of permission names
     * @return true if all the permissions are granted
     */
    public boolean askAndRequestPermission(Activity activity, int requestCode, String... permissions) {
        //Android less than marshmallow grants the permissions from the manifest
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An empty permissions list returns true without prompting.
            return requestPermission(activity, requestCode, permissions);
        } else {
            return true;
        }
    }
}
