package com.fentera.ringtonesmobilelegendnew;

// Shows the track info dialog once the track info is ready.
final class TrackInfoReadyCallback implements TrackInfoCallback
{
    // Members
    final Audio566491 activity;
    final AudioItem item;

    /**
     * Ctor
     */
    TrackInfoReadyCallback(Audio566491 activity, AudioItem set_var)
    {
        this.activity = activity;
        item = set_var;
    }

    /**
     * Replace the loading dialog with the track info dialog, filling in the
     * track info fields (empty when no track info is available).
     * @param trackInfo: track info to show.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is the loading dialog. It is removed before dialog 2 is shown, so the two are
        // never on screen together.
        activity.removeDialog(3);

        // The state is reset before the fields are set, so nothing from the previous track is left
        // over when the fields are bound.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;

        if (null != trackInfo)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast details are always cleared on this path, even when track info is available.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Force updating of the track info panel.
        activity.bindTrackInfoFields();
        activity.showingTrackInfo = true;
        // The panel is refreshed after showingTrackInfo is set, so the refresh sees the flag as
        // true.
        activity.refreshTrackInfoPanel();
        activity.showDialog(2);
    }
}
