/*
 * Turns the tags read for one AudioItem into the info dialog on an Audio567742 screen. It removes
 * the progress dialog and clears the pending request. It copies title and description from the
 * item and artist, album and year from the TrackInfo, then writes the views, resets the scroll and
 * opens dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567742TrackInfoCallback implements TrackInfoCallback
{
	final Audio567742 owner;
	final AudioItem item;
	
	Audio567742TrackInfoCallback(Audio567742 a_owner, final AudioItem item)
	{
		owner = a_owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);	// progress dialog
		owner.clearTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so their rows are hidden.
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
		// Runs before showingTrackInfo is set, so it may write nothing; onPrepareDialog fills the
		// views when dialog 2 opens.
		owner.populateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoControls();
		owner.showDialog(2);	// track info dialog
	}
}
