package com.mitabex.cooleer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Language flags: 0 zh-CN, 1 zh-TW, 2 en, 3 fr, 4 ja, 5 ko, 6 de, 7 ru, 8 es, 9 it.
 */
public class LocalUtil {

    private static final String KEY_LANGUAGE_FLAG = "key_language_flag";
    private static final int FLAG_ENGLISH = 2;

    /**
     * Flag of the device (system) locale, whatever the app has applied or saved. A language the
     * app does not offer reads as English.
     */
    public static int getLocaleLanguage(Context context) {
        // The system resources are untouched by setLanguage and attachBaseContext, so this reads
        // the device locale.
        Locale locale = Resources.getSystem().getConfiguration().locale;
        String language = locale.getLanguage();
        switch (language) {
            case "zh":
                String country = locale.getCountry();
                // Chinese counts as Traditional for the TW, HK or MO regions or the Hant script.
                // Any other zh, bare zh included, is Simplified.
                if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                        || "Hant".equals(locale.getScript())) {
                    return 1;
                }
                return 0;
            case "en":
                return 2;
            case "fr":
                return 3;
            case "ja":
                return 4;
            case "ko":
                return 5;
            case "de":
                return 6;
            case "ru":
                return 7;
            case "es":
                return 8;
            case "it":
                return 9;
            default:
                return FLAG_ENGLISH;
        }
    }

    /**
     * @return the locale of a flag, or null for an unknown flag
     */
    public static Locale getLanguage(int flag) {
        switch (flag) {
            case 0:
                return Locale.SIMPLIFIED_CHINESE;
            case 1:
                return Locale.TRADITIONAL_CHINESE;
            case 2:
                return Locale.ENGLISH;
            case 3:
                return Locale.FRENCH;
            case 4:
                return Locale.JAPANESE;
            case 5:
                return Locale.KOREAN;
            case 6:
                return Locale.GERMAN;
            case 7:
                // Locale has no constants for Russian and Spanish, so these are built from the
                // language code.
                return new Locale("ru");
            case 8:
                return new Locale("es");
            case 9:
                return Locale.ITALIAN;
            default:
                // Callers must handle null. attachBaseContext keeps the base context then.
                return null;
        }
    }

    /**
     * Applies the locale to the resources of the given context and makes it the default.
     */
    @SuppressWarnings("deprecation")
    public static void setLanguage(Context context, Locale locale) {
        Resources resources = context.getResources();
        // A copy, so the live configuration is not changed before updateConfiguration applies it.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        // This changes the default for the whole process, date and number formatting too. File
        // names pin Locale.US.
        Locale.setDefault(locale);
    }

    /**
     * Wraps the base context with the saved language; with no saved flag the system locale stays.
     */
    public static Context attachBaseContext(Context base) {
        SharedPreferences preferences = PreferencesHelper.getSharedPreferences(base);
        // contains() separates "never chosen" from a saved flag, so the default English in getInt
        // below is only reached for a flag that is present.
        if (!preferences.contains(KEY_LANGUAGE_FLAG)) {
            return base;
        }
        Locale locale = getLanguage(preferences.getInt(KEY_LANGUAGE_FLAG, FLAG_ENGLISH));
        if (locale == null) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        // A new context is returned; base keeps its own configuration.
        return base.createConfigurationContext(config);
    }
}
