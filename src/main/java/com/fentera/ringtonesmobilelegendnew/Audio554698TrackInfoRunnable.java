/*
 * Shows track info for an item when no track metadata is used. Title and description come from the
 * item, and artist, album, year and Shoutcast are left empty before dialog 2 opens.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio554698TrackInfoRunnable implements Runnable {

    final Audio554698 owner;
    final AudioItem item;

    Audio554698TrackInfoRunnable(Audio554698 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        // The controls are refreshed here before the fields are filled and showingTrackInfo is
        // set, the reverse of the callback's order.
        owner.refreshTrackInfoControls();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.populateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
