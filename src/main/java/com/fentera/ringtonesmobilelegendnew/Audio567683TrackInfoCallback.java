/*
 * Applies a track-info result for one item to Audio567683. It closes dialog 3 and clears the
 * dialog, then sets the title and description from the item. Artist, album and year come from the
 * result, and are empty when it is null. The fields are populated, the controls refreshed, and
 * dialog 2 shown.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567683TrackInfoCallback implements TrackInfoCallback {
    final Audio567683 activity;
    final AudioItem audioItem;

    Audio567683TrackInfoCallback(Audio567683 audio567683, AudioItem audioItem) {
        this.activity = audio567683;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        // When the result is null, empty strings overwrite any artist, album or year left from an
        // earlier item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.populateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoControls();
        this.activity.showDialog(2);
    }
}
