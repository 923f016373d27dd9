/*
 * Callback that fills the owner's track-info fields once a TrackInfo lookup finishes, taking the
 * title and description from the item and the artist, album and year from the result, then closes
 * dialog 3 and opens dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

final class TrackInfoCallbackListener implements TrackInfoCallback
{
  private final Audio567733 owner;
  private final AudioItem item;

    TrackInfoCallbackListener(Audio567733 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields left blank.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoFields();
        owner.showingTrackInfo = true;
        // Controls are refreshed only after the fields are populated.
        owner.refreshTrackInfoControls();
        owner.showDialog(2);
    }

}
