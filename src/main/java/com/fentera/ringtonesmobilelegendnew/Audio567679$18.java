package com.fentera.ringtonesmobilelegendnew;

	 /**
	  * Fallback path with the same steps as the item-info callback, but only title and path are
	  * known; all other fields are left empty.
	  */
	 final class Audio567679$18 implements Runnable {
		final Audio567679 audio;
		final AudioItem item;
		
		Audio567679$18(Audio567679 audioActivity, AudioItem audioItem) {
			audio = audioActivity;
			item = audioItem;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Audio567679.access$4500(audio);
			Audio567679.access$4700(audio);
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
			audio.trackComment = "";
			audio.trackPath = item.path;
			Audio567679.access$4300(audio);
			audio.trackInfoReady = true;
			audio.showDialog(2);
		}
	}
