package com.fentera.ringtonesmobilelegendnew;

	 /**
	  * Fallback path with the same steps as the item-info callback, but only title and
	  * description are known; all other fields are left empty.
	  */
	 final class Audio567679TrackInfoRunnable implements Runnable {
		final Audio567679 audio;
		final AudioItem item;
		
		Audio567679TrackInfoRunnable(Audio567679 audioActivity, AudioItem audioItem) {
			audio = audioActivity;
			item = audioItem;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.clearTrackInfoDialog();
			// Controls are refreshed before this item's fields are assigned, the reverse of the
			// callback.
			audio.refreshTrackInfoControls();
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			audio.populateTrackInfoFields();
			// The flag is set only after populateTrackInfoFields.
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
