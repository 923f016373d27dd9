/*
 * Shows Audio566453's track-info dialog for one item from its title and description only; artist,
 * album, year and Shoutcast are set empty.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio566453TrackInfoRunnable implements Runnable {
    final Audio566453 activity;
    final AudioItem audioItem;

    Audio566453TrackInfoRunnable(Audio566453 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoDialog();
        // This runs before the fields are filled, whereas the callback calls it after
        // populateTrackInfoFields.
        activity.refreshTrackInfoControls();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.populateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
