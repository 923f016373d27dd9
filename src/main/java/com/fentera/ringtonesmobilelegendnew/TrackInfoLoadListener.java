/*
 * Routes a metadata fetch for one item back to the owner: loaded metadata goes to loadTrackInfo,
 * while an error only records its message.
 */
package com.fentera.ringtonesmobilelegendnew;

final class TrackInfoLoadListener implements MetadataFetchTask.ItemCallback {
	final Audio554716 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio554716 aOwner, AudioItem aItem) {
		owner = aOwner;
		item = aItem;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata scMetadata) {
		owner.loadTrackInfo(item, scMetadata);
	}

	@Override
	public final void onError(String message, int id) {
		// Only these error codes keep the returned text
		switch (id) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		}
	}
}
