/*
 * Sends the result of a metadata fetch for one item back to Audio567679; on load it calls
 * fetchTrackInfo with the item and the metadata.
 */
package com.fentera.ringtonesmobilelegendnew;

	final class Audio567679LoadListener implements MetadataFetchTask.ItemCallback {
		final Audio567679 audio;
		final AudioItem item;
		
		Audio567679LoadListener(Audio567679 audioActivity, AudioItem audioItem) {
			audio = audioActivity;
			item = audioItem;
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 keep the message; any other code is ignored.
			if ((code == -3) || (code == -1))
				audio.lastBadHtml = message;
		}

		@Override
		public final void onMetadataLoaded(ShoutcastMetadata trackInfo) {
			audio.fetchTrackInfo(item, trackInfo);
		}
	}
