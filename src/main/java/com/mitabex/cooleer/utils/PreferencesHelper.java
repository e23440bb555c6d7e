/*
 * Reads and writes one private preferences file under a fixed name, shared by every context of the
 * app. The put methods save with apply(), which updates memory at once and writes to disk in the
 * background without reporting failure.
 */
package com.mitabex.cooleer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named preferences file for the whole app, whatever context the caller passes.
 */
public class PreferencesHelper {

    private static final String PREFERENCES_NAME = "cooleer_preferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putIntValue(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
