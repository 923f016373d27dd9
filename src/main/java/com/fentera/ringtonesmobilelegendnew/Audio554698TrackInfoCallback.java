/*
 * Fills the owner's track-info fields for one item when track info arrives, then opens dialog 2.
 * It removes dialog 3 and clears the old dialog first. It takes title and description from the
 * item and artist, album and year from the info, then populates the fields, sets showingTrackInfo
 * and refreshes the controls before showing the dialog.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio554698TrackInfoCallback implements TrackInfoCallback {

    final Audio554698 owner;
    final AudioItem item;

    Audio554698TrackInfoCallback(Audio554698 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        owner.removeDialog(3);
        owner.clearTrackInfoDialog();

        owner.trackInfoTitle = item.title;

        // A null info leaves artist, album and year as empty strings, not null; the Shoutcast
        // field is cleared in both cases.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.populateTrackInfoFields();
        owner.showingTrackInfo = true;

        owner.refreshTrackInfoControls();

        owner.showDialog(2);
    }
}
