/*
 * Converts stored language codes into Locales and display names.
 */
package com.dordalio.couplediary2.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class QuestionLanguage {
    private static String KEY = "questions_language";

    /**
     * "en_US" gives Locale("en", "US") and "ko" gives Locale("ko"). Any parts after the second are
     * ignored.
     */
    public static Locale toLocale(String value) {
        String[] array = value.split("_");
        if (array.length >= 2)
            return new Locale(array[0], array[1]);
        else
            return new Locale(array[0]);
    }

    /**
     * The name is given in the device's default language.
     */
    public static String getDisplay(String value) {
        Locale locale = new Locale(value);
        return locale.getDisplayLanguage();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(KEY + "_pref", Context.MODE_PRIVATE);
    }
}
