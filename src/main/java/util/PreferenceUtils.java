/*
 * Thin static wrappers that open the default SharedPreferences for the given context on every
 * call, so values written here are the ones read by the same key elsewhere.
 */
package util;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Reads and writes the app's default SharedPreferences, which the screens also read directly.
 */
public class PreferenceUtils {

    public static int getInt(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * right after a put already sees the new value.
     */
    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
