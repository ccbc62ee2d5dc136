package com.telbenex.launcher.cmbase.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CmUtils {

    /**
     * ISO 3166 codes of the EU member states.
     */
    private static final Set<String> EUROPE_UNION_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE"));

    /**
     * Stores the install channel cn and the campaign id cn2, which may be null, in the app's
     * default preferences.
     */
    public static void saveChannel(Context context, String cn, String cn2) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("cn", cn)
                .putString("cn2", cn2)
                .apply();
    }

    /**
     * Whether the country of the device's configured locale is an EU member state.
     */
    public static boolean isEuropeUnionRegion(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return EUROPE_UNION_COUNTRIES.contains(locale.getCountry().toUpperCase(Locale.US));
    }
}
