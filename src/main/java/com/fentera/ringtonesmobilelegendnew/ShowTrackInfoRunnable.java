/*
 * Closes dialog 3, resets the owner's track-info dialog and controls, and fills the fields from
 * the item's own title and description with artist, album, year and shoutcast blank, then opens
 * dialog 2. Unlike TrackInfoCallbackListener, it refreshes the controls before the fields are set.
 */
package com.fentera.ringtonesmobilelegendnew;

final class ShowTrackInfoRunnable implements Runnable
{
    private final Audio567733 owner;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio567733 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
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
