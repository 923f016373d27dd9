/*
 * Turns a finished tag read into the track-info dialog for one item. Dialog 3 is removed and the
 * fields cleared; then the item supplies title and description and the TrackInfo supplies artist,
 * album and year. prepareTrackInfo runs, showingTrackInfo is set, the views are refreshed and
 * dialog 2 is shown.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio554714TrackInfoCallback implements TrackInfoCallback
{

    final Audio554714 owner;
    final AudioItem item;

    Audio554714TrackInfoCallback(final Audio554714 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Stop the progress dialog
        owner.removeDialog(3);

        // Clear track info
        owner.clearTrackInfo();

        // Prepare the track info
        owner.trackInfoTitle = item.title;
        // Null means the tags could not be read, since AssetMetadataTask returns null when its
        // read throws; the dialog still opens, with those three fields empty.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();

        // Display the track info
        owner.showingTrackInfo = true;
        // Here the views are refreshed after showingTrackInfo is true.
        // Audio554714TrackInfoRunnable refreshes them before any field is filled.
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
