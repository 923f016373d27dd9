package com.fentera.ringtonesmobilelegendnew;

import android.content.Context;

/**
 * The app's name, for texts such as "Listening to <app name>".
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** The string resource id of the app's label, for getAppName. */
    public static int getListIconType(Context context) {
        // labelRes is 0 when the manifest label is a plain string, not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app name held by the given string resource (from getListIconType). */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
