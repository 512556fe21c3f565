// Stand-in for the app's ad service; ads are not rebuilt, so no ad is ever loaded or shown.
package com.evraro.laguqosidahlengkapoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }

    /** Leaves the ad container empty. */
    public static void setup(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void onAdFinished() {
    }
}
