/*
 * Opens dialog 2 for an item with no tag data: only the title and description are filled, and the
 * other track fields are set to empty strings.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561139TrackInfoRunnable implements Runnable {
	final Audio561139 outer;
	final AudioItem item;

	Audio561139TrackInfoRunnable(Audio561139 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTrackInfoLoad();
		// updateViews runs before the fields are set and before showingTrackInfo is true, unlike
		// in Audio561139TrackInfoCallback.
		outer.updateViews();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
