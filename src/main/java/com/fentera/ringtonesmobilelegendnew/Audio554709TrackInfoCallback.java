/*
 * Opens the track-info dialog (id 2) once an item's tag read ends. It removes dialog 3, clears the
 * dialog fields, takes the title and description from the item and the artist, album and year from
 * the tags, then fills the fields and marks the info as showing.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio554709TrackInfoCallback implements TrackInfoCallback {
	final Audio554709 activity;
	final AudioItem audioItem;

	Audio554709TrackInfoCallback(Audio554709 audio, AudioItem item) {
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		activity.trackInfoTitle = audioItem.title;
		// A null TrackInfo, which AssetMetadataTask delivers when its read throws, still opens the
		// dialog, with empty artist, album and year.
		if (trackInfo != null)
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
		// This path never has a shoutcast value, so the field is set empty and no earlier item's
		// value can show.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Runs only after every field is assigned, so it sees this item's values.
		activity.populateTrackInfoFields();
		// Here showingTrackInfo is set before refreshTrackInfoControls runs, whereas the Runnable path calls
		// refreshTrackInfoControls first.
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoControls();
		activity.showDialog(2);
	}
}
