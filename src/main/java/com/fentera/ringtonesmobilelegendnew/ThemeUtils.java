package com.fentera.ringtonesmobilelegendnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from the current theme, e.g. the toolbar theme the screens color their
 * player controls from.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a reference attribute (such as R.attr.toolbar_theme) points to; 0 if unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that carries the given theme (a style resource) over the context's own. */
    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color. */
    public static int getTextColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The theme's secondary text color, or the given color when the theme has none. */
    public static int getInactiveColor(Context themed, int color) {
        return getThemeColor(themed, android.R.attr.textColorSecondary, color);
    }

    /** The color a color attribute (such as R.attr.colorPrimary) holds; 0 if unset. */
    public static int getAttrColor(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    private static int getThemeColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        }
        finally {
            values.recycle();
        }
    }
}
