package com.dordalio.library;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleContextWrapper {
    /**
     * The context with its configuration set to the current default locale.
     */
    public static Context wrap(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return context.createConfigurationContext(configuration);
    }
}
