package com.fentera.ringtonesmobilelegendnew;

/**
 * Shows the track info dialog with only the title and description, leaving the looked up fields
 * empty.
 */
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
        Audio567733.access$4500(owner);
        Audio567733.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio567733.access$4300(owner);
        owner.showRefreshItem = true;
        owner.showDialog(2);
    }
}
