/*
 * Opens the track-info dialog for one item without reading tags. Title and description come from
 * the item, and artist, album, year and shoutcast are set to empty strings before
 * populateTrackInfoFields reads them.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio554709TrackInfoRunnable implements Runnable {
	final Audio554709 activity;
	final AudioItem audioItem;

	Audio554709TrackInfoRunnable(Audio554709 audio, AudioItem item) {
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		// refreshTrackInfoControls runs before the fields are filled and before showingTrackInfo is set.
		activity.refreshTrackInfoControls();
		// The fields are assigned only after the controls were refreshed.
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.populateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
