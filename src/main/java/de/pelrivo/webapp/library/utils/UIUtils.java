package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Screen orientation: phones stay in portrait, tablets (600dp and wider) follow the sensor.
 */
public class UIUtils {
    public static void orientationConfigs(Activity activity) {
        boolean isTablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        activity.setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
