/*
 * Fills the owning Audio561162's track-info fields for one item when a track-info result arrives.
 * It removes dialog 3, takes title and description from the item and artist, album and year from
 * the result, then binds the view and opens dialog 2. Unlike Audio561162ShowTrackInfoTask, it
 * calls prepareTrackInfoView after binding.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561162TrackInfoCallback implements TrackInfoCallback {
    final Audio561162 outer;
    final AudioItem item;

    Audio561162TrackInfoCallback(Audio561162 pMain, AudioItem audioItem) {
        outer = pMain;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfoView();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoView();
        outer.showDialog(2);
    }


}
