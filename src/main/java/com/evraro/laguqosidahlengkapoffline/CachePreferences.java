package com.evraro.laguqosidahlengkapoffline;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The audio cache's settings, in the app's default preferences. */
public final class CachePreferences {

    private CachePreferences() {}

    /** Whether screens play downloaded files; on unless set off. */
    public static boolean isCachingEnabled() {
        return preferences().getBoolean("cache_enabled", true);
    }

    /** Whether screens start the downloads left QUEUED; off unless set on. */
    public static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean("cache_auto_download", false);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }
}
