/*
 * Applies a track-info result for one item to Audio566450 after closing dialog 3 and clearing the
 * dialog. Title and description come from the item. Artist, album and year come from the result,
 * or are empty when it is null. Fields are filled, then refreshed, and dialog 2 opens.
 */
package com.fentera.ringtonesmobilelegendnew;

/**
 * Show currently playing track info.
 */
final class Audio566450TrackInfoCallback implements TrackInfoCallback {
	final Audio566450 outer;
	final AudioItem item;

	Audio566450TrackInfoCallback(Audio566450 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/* Show track info */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoDialog();
		
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.populateTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoControls();
		outer.showDialog(2);
	}
}
