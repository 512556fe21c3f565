package com.evraro.laguqosidahlengkapoffline;

import android.content.Context;

/** The name a share text falls back on when there is no track to name: the app's. */
public final class DefaultName {

    private DefaultName() {
    }

    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
