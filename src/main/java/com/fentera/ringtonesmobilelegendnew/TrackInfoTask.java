package com.fentera.ringtonesmobilelegendnew;

import android.os.AsyncTask;

/**
 * Base of the background tasks that look up a track's info for the track info dialog. A screen
 * keeps the running one so it can cancel it; a cancelled task calls back nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives a live stream's status on the main thread; null when it could not be read. */
    public interface Listener {
        void onTrackInfo(ShoutcastMetadata metadata);
    }
}
