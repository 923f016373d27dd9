package com.fentera.ringtonesmobilelegendnew;

// Shows the track info dialog with only the audio item's own details.
final class TrackInfoFallbackRunnable implements Runnable
{
    // Members
    final Audio566491 activity;
    final AudioItem item;

    /**
     * Ctor
     */
    TrackInfoFallbackRunnable(Audio566491 activity, AudioItem set_var)
    {
        this.activity = activity;
        item = set_var;
    }

    /**
     * Replace the loading dialog with the track info dialog, leaving the
     * artist, album and year empty.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);

        activity.resetTrackInfoState();
        // Here the refresh runs before the fields and the flag are set, unlike the ready callback,
        // so the panel reflects the reset state.
        activity.refreshTrackInfoPanel();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Force updating of the track info panel.
        activity.bindTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
