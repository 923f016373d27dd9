/*
 * Applies a track-info result for one item to Audio567689. The dialog is cleared, the title and
 * description are set from the item, and artist, album and year come from the result, or are empty
 * when it is null. The fields are then populated and the controls refreshed.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567689TrackInfoCallback implements TrackInfoCallback {
	final Audio567689 audio;
	final AudioItem item;
	
	Audio567689TrackInfoCallback(Audio567689 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Loading dialog
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with only title and description filled.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.populateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.refreshTrackInfoControls();
		// Track info dialog
		this.audio.showDialog(2);
	}
}
