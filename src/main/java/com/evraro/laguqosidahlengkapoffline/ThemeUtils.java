package com.evraro.laguqosidahlengkapoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours of a screen's theme, and of its toolbar style, for the music controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute gives, or 0. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource (a style, say) a theme attribute names, or 0 when it names none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The context's theme with a style laid over it. */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The primary text colour: that of active controls. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed to the alpha of the secondary text colour: that of controls that are off. */
    public static int getInactiveColor(Context themed, int activeColor) {
        int alpha = Color.alpha(getAttrColor(themed, android.R.attr.textColorSecondary));
        return (alpha << 24) | (activeColor & 0x00FFFFFF);
    }
}
