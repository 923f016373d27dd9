/*
 * Turns the tags read for one AudioItem into the info dialog on an Audio567740 screen. It removes
 * the progress dialog and forgets the pending request. It then takes title and description from
 * the item and artist, album and year from the TrackInfo, writes the views, resets the scroll and
 * opens dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567740TrackInfoCallback
	implements TrackInfoCallback
{
		
	Audio567740TrackInfoCallback(Audio567740 audio567740, AudioItem audioitem)
	{
		activity = audio567740;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year empty, so populateTrackInfoFields hides
		// their rows.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// This runs before showingTrackInfo is set; if it is still false nothing is written, and
		// onPrepareDialog fills the views when dialog 2 opens.
		activity.populateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoControls();
		activity.showDialog(2);
	}

	final Audio567740 activity;
	private final AudioItem item;
}
