package com.fentera.ringtonesmobilelegendnew;

/**
 * Receives the tags of a track on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
