package com.pridevo.unifi.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.pridevo.unifi.preferences.AppPreferences;

import java.util.Locale;

public class LocaleUtils {
    /**
     * Applies the stored language (a Locale string such as "en_US") to the process default and
     * to the context's resources; with none stored nothing changes.
     */
    public static void updateLocale(Context context) {
        String language = AppPreferences.INSTANCE.getLanguage(context);
        if (language == null) {
            return;
        }
        String[] parts = language.split("_", 2);
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
