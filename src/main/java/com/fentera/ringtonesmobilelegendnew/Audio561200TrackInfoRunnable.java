/*
 * Sets the Audio561200 track-info fields from the item alone, leaving artist, album, year and
 * Shoutcast empty, and shows dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

// Shows the track info dialog with only the item's own title and description.
final class Audio561200TrackInfoRunnable implements Runnable
{
	final Audio561200 audio;
	final AudioItem item;
	Audio561200TrackInfoRunnable(Audio561200 audio, AudioItem item)
	{
		this.audio=audio; this.item=item;
	}

	@Override
	public final void run()
    {
        audio.removeDialog(3);
		audio.dismissLoading();
        // prepareTrackInfoDialog runs before the fields are set here; the callback calls it after
        // updateTrackInfo.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = ""; 
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
