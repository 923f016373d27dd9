package com.fentera.ringtonesmobilelegendnew;

import android.content.Context;

/**
 * The player preferences a screen reads when it starts.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type; the app has no setting that chooses another than STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
