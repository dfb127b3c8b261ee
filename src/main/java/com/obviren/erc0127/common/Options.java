/*
 * Reads and writes typed app options in the private "options" SharedPreferences file. Each getter
 * returns its default when the key is unset. Each setter writes one key with apply(), which makes
 * the value readable at once and saves it to disk in the background.
 */
package com.obviren.erc0127.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's options, kept in the "options" SharedPreferences.
 */
public class Options {
    public static final String PREFERENCES = "options";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    /**
     * null when the option is unset.
     */
    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void setOption(Context context, int value, String key) {
        // The setters take the value before the key, the reverse of the getters. Reading a key
        // with a getter of another type throws ClassCastException.
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void setOption(Context context, boolean value, String key) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setOption(Context context, String value, String key) {
        preferences(context).edit().putString(key, value).apply();
    }
}
