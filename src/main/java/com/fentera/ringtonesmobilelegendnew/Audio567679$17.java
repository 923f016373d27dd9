package com.fentera.ringtonesmobilelegendnew;

	/**
	 * Fills in the activity's track fields once item info arrives; a null info leaves artist,
	 * album and genre empty.
	 */
	final class Audio567679$17 implements ItemInfoCallback {
		final Audio567679 audio;
		final AudioItem item;
		
		Audio567679$17(Audio567679 audioActivity, AudioItem audioItem) {
			audio = audioActivity;
			item = audioItem;
		}

		@Override
		public final void onItemInfo(ItemInfo itemInfo) {
			// Dialog 3 is removed first so it never stays under dialog 2, shown at the end.
			audio.removeDialog(3);
			Audio567679.access$4500(audio);
			audio.trackTitle = item.title;
			if (itemInfo != null) {
				audio.trackArtist = itemInfo.artist;
				audio.trackAlbum = itemInfo.album;
				audio.trackGenre = itemInfo.genre;
			} else {
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackGenre = "";
			}
			audio.trackComment = "";
			audio.trackPath = item.path;
			Audio567679.access$4300(audio);
			// The flag is set only after every field is assigned, so code that checks it sees a
			// complete record.
			audio.trackInfoReady = true;
			Audio567679.access$4700(audio);
			audio.showDialog(2);
		}
	}
