package com.fentera.ringtonesmobilelegendnew;

/**
 * Show the track info dialog without artist, album or year.
 */
final class Audio566450TrackInfoRunnable implements java.lang.Runnable {
	final Audio566450 outer;
	final AudioItem item;

	/**
	 * The item supplies the only values shown; nothing fetched is passed in.
	 */
	Audio566450TrackInfoRunnable(Audio566450 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	
	}
	
	@Override
	public final void run() {
        // Follows the same steps as the track info callback with a null result, except that
        // refreshTrackInfoControls runs before the fields are filled.
        outer.removeDialog(3);
		outer.clearTrackInfoDialog();
		// Controls are refreshed while the fields still hold what clearTrackInfoDialog left,
		// before this item's values are set.
		outer.refreshTrackInfoControls();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.populateTrackInfoFields();
		outer.showingTrackInfo = true;
		// The title and description come from the item; the other fields are cleared so values
		// from an earlier track are not shown.
		outer.showDialog(2);
	}
}
