/*
 * Fills Audio566453's track-info fields from one item and a fetched result, then opens dialog 2.
 * It first closes dialog 3 and clears the dialog. It sets every field, and only then calls
 * populateTrackInfoFields and refreshTrackInfoControls.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio566453TrackInfoCallback implements TrackInfoCallback {
    final Audio566453 activity;
    final AudioItem audioItem;

    Audio566453TrackInfoCallback(Audio566453 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year, so values from an earlier item do not stay;
        // title and description still come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.populateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoControls();
        activity.showDialog(2);
    }
}
