/*
 * Opens the track-info dialog for one item with only its title and description. Artist, album,
 * year and shoutcast are set to empty strings.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561149TrackInfoRunnable implements Runnable
{
	final Audio561149 activity;
	final AudioItem item;

	Audio561149TrackInfoRunnable(Audio561149 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		// Runs before any field is assigned and before showingTrackInfo becomes true, unlike in
		// Audio561149TrackInfoCallback.
		activity.refreshTrackInfoControls();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
