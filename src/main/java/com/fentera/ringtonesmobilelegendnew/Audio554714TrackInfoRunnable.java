package com.fentera.ringtonesmobilelegendnew;

/**
 * Fallback that shows only the item's own title and description.
 */
final class Audio554714TrackInfoRunnable implements Runnable
{

    /**
     * Fixed at construction; only title and description are ever taken from the item.
     */
    final Audio554714 owner;
    final AudioItem item;

    Audio554714TrackInfoRunnable(final Audio554714 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Stop the progress dialog
        owner.removeDialog(3);

        // Clear and display track info
        owner.clearTrackInfo();
        // This refresh runs before the fields are set, so it shows cleared values; the dialog
        // shows the new ones.
        owner.refreshTrackInfoViews();
        // Prepare and display the basic track info
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always blank on this path.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();

        // Display the track info
        owner.showingTrackInfo = true;
        // Unlike the callback, no refresh follows prepareTrackInfo; the dialog opens straight
        // away.
        owner.showDialog(2);
    }
}
