/*
 * Shows Audio567683's track-info dialog for one item using only its title and description; artist,
 * album, year and Shoutcast are set empty before dialog 2 opens.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567683TrackInfoRunnable implements Runnable {
    final Audio567683 activity;
    final AudioItem audioItem;

    Audio567683TrackInfoRunnable(Audio567683 audio567683, AudioItem audioItem) {
        this.activity = audio567683;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoDialog();
        // Unlike the result callback, refreshTrackInfoControls runs here before the fields are filled in.
        this.activity.refreshTrackInfoControls();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // Runs after every field is set, so it sees this item's title and description.
        this.activity.populateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
