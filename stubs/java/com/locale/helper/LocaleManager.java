// Stand-in for the app's locale library (no such artifact): sets the app's locale and applies it to every activity made after.
package com.locale.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public final class LocaleManager {

    private static final LocaleManager INSTANCE = new LocaleManager();

    private Application application;
    private Locale locale;

    private LocaleManager() {
    }

    public static LocaleManager getInstance() {
        return INSTANCE;
    }

    /** Starts with the config's default locale; a second call for the same application only sets the locale. */
    public void init(Application app, LocaleConfig config) {
        boolean first;
        synchronized (this) {
            first = application != app;
            application = app;
        }
        if (first) {
            app.registerActivityLifecycleCallbacks(new ApplyToActivities());
        }
        setLocale(config.context(), config.defaultLocale());
    }

    /** Sets the default locale and the locale of the context's resources and of the application's. */
    public void setLocale(Context context, Locale locale) {
        synchronized (this) {
            this.locale = locale;
        }
        Locale.setDefault(locale);
        apply(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext != context) {
            apply(appContext.getResources(), locale);
        }
    }

    private synchronized Locale current() {
        return locale;
    }

    @SuppressWarnings("deprecation") // the one call that changes an existing context's resources in place
    private static void apply(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** Activities have their own resources; each new one gets the locale before its views are made. */
    private final class ApplyToActivities implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Locale l = current();
            if (l != null) {
                apply(activity.getResources(), l);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
