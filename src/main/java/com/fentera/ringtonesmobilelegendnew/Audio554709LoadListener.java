/*
 * Carries one item's metadata lookup result back to Audio554709. On success the item and its
 * metadata go to showTrackInfo; on error code -3 or -1 the received text is stored in lastBadHtml.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio554709LoadListener implements MetadataFetchTask.ItemCallback {
	final Audio554709 activity;
	final AudioItem audioItem;

	Audio554709LoadListener(Audio554709 audio, AudioItem item) {
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		activity.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other code leaves lastBadHtml as it was, so it may still hold the text from an
		// earlier failure.
		if ((errorCode == -3) || (errorCode == -1))
			activity.lastBadHtml = html;
	}
}
