// Stand-in for the app's locale library (no such artifact): the settings LocaleManager starts with.
package com.locale.helper;

import android.content.Context;

import java.util.Locale;

public final class LocaleConfig {

    private final Context context;
    private final Locale defaultLocale;

    public LocaleConfig(Context context, Locale defaultLocale) {
        this.context = context;
        this.defaultLocale = defaultLocale;
    }

    Context context() {
        return context;
    }

    Locale defaultLocale() {
        return defaultLocale;
    }
}
