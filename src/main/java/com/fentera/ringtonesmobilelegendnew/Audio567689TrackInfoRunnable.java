/*
 * Shows Audio567689's track-info dialog for one item from its title and description alone, with
 * the other fields set empty.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567689TrackInfoRunnable implements Runnable {
	final Audio567689 audio;
	final AudioItem item;
	
	Audio567689TrackInfoRunnable(Audio567689 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		// Loading dialog
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoDialog();
		// This refresh runs before the fields are filled, unlike in the callback.
		this.audio.refreshTrackInfoControls();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.populateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		// Track info dialog
		this.audio.showDialog(2);
	}
}
