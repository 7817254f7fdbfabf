package com.calvano.zsd;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language chosen in the language dialog and applies it to the app's contexts.
 */
public class LocaleHelper {
    private static final String LANGUAGE = "LANGUAGE";

    /**
     * Returns a context in the chosen language, or base itself when none has been chosen.
     */
    public static Context wrap(Context base) {
        String languageCode = PreferenceManager.getDefaultSharedPreferences(base).getString(LANGUAGE, null);
        if (languageCode == null) {
            return base;
        }
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    /**
     * Saves the language for the next start; written at once, since the app exits right after.
     */
    public static void setLocale(Context context, String languageCode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE, languageCode).commit();
    }

    public static Locale getLocale(Resources resources) {
        return resources.getConfiguration().locale;
    }
}
