/*
 * Fills Audio561139's track fields from an item and its read tags, then opens dialog 2. The order
 * is: remove dialog 3, stopTrackInfoLoad, assign the fields, updateTrackInfo, set
 * showingTrackInfo, updateViews.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561139TrackInfoCallback
		implements TrackInfoCallback {
	final Audio561139 outer;
	final AudioItem    item;

	Audio561139TrackInfoCallback(final Audio561139 audio,
			final com.fentera.ringtonesmobilelegendnew.AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopTrackInfoLoad();
		outer.trackTitle = item.title;
		// With a null TrackInfo, artist, album and year become empty strings, so the dialog still
		// opens for the item.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		outer.updateTrackInfo();
		outer.showingTrackInfo = true;

		outer.updateViews();
		outer.showDialog(2);
	}
}
