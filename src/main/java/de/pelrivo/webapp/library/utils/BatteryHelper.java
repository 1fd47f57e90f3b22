/*
 * Reads two system flags into a new map on each call: BatterySaver from PowerManager's power-save
 * mode, and DataSaver from the background-data restriction, which ConnectivityManager reports from
 * Android N on.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether battery saver and data saver are on: {DataSaver: Boolean, BatterySaver: Boolean}.
 */
public class BatteryHelper {
    public static Map<String, Object> getEnergyAndDataSavingsStatus(Context context) {
        Map<String, Object> status = new HashMap<>();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager gives false instead of throwing.
        status.put("BatterySaver", powerManager != null && powerManager.isPowerSaveMode());
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // DataSaver is false below Android N or when ConnectivityManager is missing. Only the
        // ENABLED status counts, so the whitelisted and disabled statuses both read as false.
        status.put("DataSaver", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && connectivityManager != null
                && connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        return status;
    }
}
