package com.fentera.ringtonesmobilelegendnew;

/**
 * Listen for when metadata loading completes.
 */
final class Audio566450LoadListener implements MetadataFetchTask.ItemCallback {
	final Audio566450 outer;
	final AudioItem item;

	/**
	 * One listener per item, so a result is always matched to the item it was requested for.
	 */
	Audio566450LoadListener(Audio566450 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/* Pass ShoutcastMetadata to the info view on load  */
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata meta) {
		// Runs the outer class's handling for the loaded metadata of this item.
		outer.fetchTrackInfo(item, meta);
	}
	/* Remember the response for codes -3 and -1 */
	@Override
	public final void onError(String html, int httpCode) {
		// Only these two codes keep the response body; all other codes leave the last stored
		// response unchanged.
		if (httpCode == -3
				|| httpCode == -1) {
			// Each later -3 or -1 error overwrites the stored body; only the latest is kept.
			outer.lastBadHtml = html;
		}
	}
}
