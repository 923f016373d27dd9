/*
 * Sends the result of a metadata fetch for one item back to Audio566838; loaded metadata goes to
 * showTrackInfo with the item.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio566838LoadListener implements MetadataFetchTask.ItemCallback {

	final Audio566838 audio566838;
	final AudioItem audioItem;
	Audio566838LoadListener(Audio566838 ans, AudioItem ai) { audio566838 = ans; audioItem = ai; }

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata scTrackInfo) {
		audio566838.showTrackInfo(audioItem, scTrackInfo);
	}

	@Override
	public final void onError(String url, int result) {
		// Only codes -3 and -1 store the given string in lastBadUrl; other codes are ignored.
		boolean isBadUrl = (result == -3) || (result == -1);
		if (isBadUrl) audio566838.lastBadUrl = url;
	}

}
