/*
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad and leaves the
 * ad container empty.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the container; shows none. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would reset the ad state when a screen comes back; there is none. */
    public static void reset() {
    }
}
