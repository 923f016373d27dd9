/*
 * Sends the result of a metadata fetch for one item back to Audio567689; loaded metadata goes to
 * showTrackInfo.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567689LoadListener implements MetadataFetchTask.ItemCallback {
	final Audio567689 audio;
	final AudioItem item;
	
	Audio567689LoadListener(Audio567689 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(ShoutcastMetadata metadata) {
		this.audio.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String json, int responseCode) {
		// Only codes -3 and -1 keep the text in lastBadHtml; others are ignored.
		if (responseCode == -3 || responseCode == -1) {
			this.audio.lastBadHtml = json;
		}
	}
}
