/*
 * Builds Audio561183's track-info dialog (id 2) for one item from its read tags. It removes dialog
 * 3, resets the fields, assigns title and description from the item and artist, album and year
 * from the tags, then calls updateTrackInfo.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561183TrackInfoCallback implements TrackInfoCallback {
	final Audio561183 audio;
	final AudioItem item;
	
	Audio561183TrackInfoCallback (Audio561183 a, AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// ti is only a local alias of info.
		TrackInfo ti = info;
		// A null result still opens the dialog, with empty artist, album and year.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		// Runs after showingTrackInfo is true. Audio561183TrackInfoRunnable calls it before any
		// field is set.
		audio.resetButtonAndSpinnerVisibility();
		audio.showDialog(2);
	}
}
