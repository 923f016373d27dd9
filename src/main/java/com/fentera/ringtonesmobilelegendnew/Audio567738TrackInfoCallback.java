/*
 * Applies a track-info result for one item to Audio567738. It closes dialog 3 and calls
 * showTrackInfoDialog before any field is set. It then fills title and description from the item,
 * and artist, album and year from the result, or empty when it is null. Last, it applies the
 * fields and prepares and shows dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567738TrackInfoCallback implements TrackInfoCallback
{
	final Audio567738 owner;
	final AudioItem item;

	Audio567738TrackInfoCallback(Audio567738 forwardRefToOuterInstance, AudioItem forwardRefToItem)
	{
		owner = forwardRefToOuterInstance;
		item = forwardRefToItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo resultTrackInfo) 
	{
		// Remove the progress dialog and show the track info dialog
		owner.removeDialog(3);
		owner.showTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// When the result is null, empty strings replace any artist, album or year from an earlier
		// item.
		if (resultTrackInfo != null)
		{
			owner.trackInfoArtist = resultTrackInfo.artist;
			owner.trackInfoAlbum = resultTrackInfo.album;
			owner.trackInfoYear = resultTrackInfo.year;
		} 
		else 
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();

		// Show the dialog
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
