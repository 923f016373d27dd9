/*
 * Opens dialog 2 for one item without tag data. The title and description come from the item, and
 * artist, album, year and shoutcast are set to empty strings before updateTrackInfo reads them.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561183TrackInfoRunnable implements Runnable {
	final Audio561183 audio;
	final AudioItem item;
	
	Audio561183TrackInfoRunnable (Audio561183 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
        // Runs before the fields are assigned and before showingTrackInfo is set to true here.
        audio.resetButtonAndSpinnerVisibility();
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
