/*
 * Passes the metadata lookup result for one item back to Audio561139. Success calls
 * startTrackInfoLoad with the item and the metadata. Error codes -3 and -1 save the received text
 * in lastBadHtml; other codes are ignored.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561139LoadListener
		implements MetadataFetchTask.ItemCallback {
	final Audio561139 outer;
	final AudioItem    item;

	Audio561139LoadListener(final Audio561139 audio,
			final com.fentera.ringtonesmobilelegendnew.AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(
			final com.fentera.ringtonesmobilelegendnew.ShoutcastMetadata smd) {
		outer.startTrackInfoLoad(item, smd);
	}

	@Override
	public final void onError(final String s, final int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			outer.lastBadHtml = s;
		}
	}
}
