/*
 * Reads values out of themes. resolveResourceId follows an attribute to the resource it names. The
 * colour getters read one attribute through obtainStyledAttributes and fall back to a given
 * colour. createThemedContext wraps a context in another theme so those getters can read from it.
 */
package com.fenviren.teloletbuspariwisata;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    // the resource an attribute of the context's theme points to, 0 if none
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows chained references to the final value; false means the theme
        // lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getSecondaryTextColor(Context themed, int primary) {
        // Without a secondary colour in the theme, the primary colour passed in is used.
        return getColor(themed, android.R.attr.textColorSecondary, primary);
    }

    public static int resolveColor(Context context, int attr) {
        // Falls back to 0, which is fully transparent.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the array is returned even if getColor throws.
            a.recycle();
        }
    }
}
