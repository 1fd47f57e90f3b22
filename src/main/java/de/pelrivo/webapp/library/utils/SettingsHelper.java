package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Static wrappers around the default SharedPreferences. Each set returns the value stored before
 * the write.
 */
@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
public class SettingsHelper {
    private static final String TAG = SettingsHelper.class.getSimpleName();

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Set an Item to the Preference
     * @param context Context to get Shared Preferences
     * @param key Key of the Item to set
     * @param value String Value to put in the Preference
     * @return previous stored Value or null if no one was stored yet
     */
    public static String set(Context context, String key, String value) {
        Log.d(TAG, "enter set(" + key + ", " + value + ")");
        // The old value is read before writing so it can be returned. It is null when the key is
        // unset.
        String oldVal = getString(context, key);
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply makes the new value visible in memory at once, but the disk write may still be
        // pending.
        editor.apply();
        Log.d(TAG, "exit set(" + oldVal + ")");
        return oldVal;
    }

    /**
     * Set an Item to the Preference
     * @param context Context to get Shared Preferences
     * @param key Key of the Item to set
     * @param value Boolean Value to put in the Preference
     * @return previous stored Value or false if no one was stored yet
     */
    public static boolean set(Context context, String key, boolean value) {
        Log.d(TAG, "enter set(" + key + ", " + value + ")");
        // False is returned both when the key is unset and when false was stored, so the two cases
        // cannot be told apart.
        boolean oldVal = getBoolean(context, key);
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
        Log.d(TAG, "exit set(" + oldVal + ")");
        return oldVal;
    }

    /**
     * Set an Item to the Preference
     * @param context Context to get Shared Preferences
     * @param key Key of the Item to set
     * @param value Integer Value to put in the Preference
     * @return previous stored Value or -1 if no one was stored yet
     */
    public static int set(Context context, String key, int value) {
        Log.d(TAG, "enter set(" + key + ", " + value + ")");
        // A stored -1 looks the same as an unset key. Reading a key stored with another type
        // throws ClassCastException.
        int oldVal = getInteger(context, key);
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
        Log.d(TAG, "exit set(" + oldVal + ")");
        return oldVal;
    }

    /**
     * Set an Item to the Preference
     * @param context Context to get Shared Preferences
     * @param key Key of the Item to set
     * @param value Long Value to put in the Preference
     * @return previous stored Value or -1 if no one was stored yet
     */
    public static long set(Context context, String key, long value) {
        Log.d(TAG, "enter set(" + key + ", " + value + ")");
        long oldVal = getLong(context, key);
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
        Log.d(TAG, "exit set(" + oldVal + ")");
        return oldVal;
    }

    public static void delete(Context context, String key) {
        Log.d(TAG, "delete key" + key);
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    public static String getString(Context context, String key) {
        return getSharedPreferences(context).getString(key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        return getSharedPreferences(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key) {
        return getSharedPreferences(context).getBoolean(key, false);
    }

    public static boolean getBoolean(Context context, String key, Boolean defValue) {
        return getSharedPreferences(context).getBoolean(key, defValue);
    }

    public static int getInteger(Context context, String key) {
        return getSharedPreferences(context).getInt(key, -1);
    }

    public static int getInteger(Context context, String key, Integer defValue) {
        return getSharedPreferences(context).getInt(key, defValue);
    }

    public static long getLong(Context context, String key) {
        return getSharedPreferences(context).getLong(key, -1);
    }

    // Keeps a set of values in one string shaped like "#a#b#". Wrapping every value in '#' lets a
    // check for "#value#" avoid matching part of a longer value. Example: adding "a" and then "b"
    // to an empty key gives "#a#", then "#a#b#".
    public static boolean add(Context context, String key, String value) {
        String old = getSharedPreferences(context).getString(key, "");
        if (!old.contains("#" + value + "#")) {
            // An empty list gets a leading '#', so the first value also has a delimiter on both
            // sides.
            if (StringUtils.isEmpty(old)) {
                old += "#";
            }

            // Returns true only when the value was not present yet. A duplicate leaves the string
            // unchanged and returns false.
            SettingsHelper.set(context, key, old + value + "#");
            return true;
        }
        return false;
    }

    public static boolean remove(Context context, String key, String value) {
        String old = getSharedPreferences(context).getString(key, "");
        if (old.contains("#" + value + "#")) {
            // Removing "a" from "#a#b#" yields "#b#". Removing the last value leaves "#", which
            // add treats as non-empty and extends to "#c#".
            SettingsHelper.set(context, key, old.replace("#" + value + "#", "#"));
            return true;
        }
        return false;
    }

    public static boolean contains(Context context, String key, String value) {
        return getSharedPreferences(context).getString(key, "").contains("#" + value + "#");
    }

    // Checks only that the key exists, whatever its type or value.
    public static boolean contains(Context context, String key) {
        return getSharedPreferences(context).contains(key);
    }
}
