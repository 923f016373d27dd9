package com.fentera.ringtonesmobilelegendnew;

	/**
	 * Fills in the activity's track fields once item info arrives; a null info leaves artist,
	 * album and year empty.
	 */
	final class Audio567679TrackInfoCallback implements TrackInfoCallback {
		final Audio567679 audio;
		final AudioItem item;
		
		Audio567679TrackInfoCallback(Audio567679 audioActivity, AudioItem audioItem) {
			audio = audioActivity;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo itemInfo) {
			// Dialog 3 is removed first so it never stays under dialog 2, shown at the end.
			audio.removeDialog(3);
			// clearTrackInfoDialog runs before any track field is assigned.
			audio.clearTrackInfoDialog();
			audio.trackTitle = item.title;
			if (itemInfo != null) {
				audio.trackArtist = itemInfo.artist;
				audio.trackAlbum = itemInfo.album;
				audio.trackYear = itemInfo.year;
			} else {
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackYear = "";
			}
			// Shoutcast text is always blank on this path, even when itemInfo is present.
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			audio.populateTrackInfoFields();
			// The flag is set only after every field is assigned, so code that checks it sees a
			// complete record.
			audio.showingTrackInfo = true;
			// refreshTrackInfoControls follows populateTrackInfoFields and the flag, so it sees
			// the complete record.
			audio.refreshTrackInfoControls();
			audio.showDialog(2);
		}
	}
