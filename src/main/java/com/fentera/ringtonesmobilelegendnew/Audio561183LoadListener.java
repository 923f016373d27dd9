/*
 * Routes one item's metadata lookup result to Audio561183: success goes to showTrackInfo, and
 * error codes -3 and -1 store the text in lastBadHtml.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561183LoadListener implements MetadataFetchTask.ItemCallback {
	final Audio561183 audio;
	final AudioItem item;
	
	Audio561183LoadListener (Audio561183 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata meta) {
		audio.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String html,int errCode) {
		if (errCode == -3 || errCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
