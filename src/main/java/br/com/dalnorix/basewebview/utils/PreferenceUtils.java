package br.com.dalnorix.basewebview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Strings kept in the app's shared preferences, so they outlive the app's process.
 */
public class PreferenceUtils {

    private static SharedPreferences preferences;

    /**
     * Called once by the app's start, before any value is read or written.
     */
    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void set(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * @return the value stored under the key, or null if none was.
     */
    public static String get(String key) {
        return preferences.getString(key, null);
    }
}
