package com.fentera.ringtonesmobilelegendnew;

final class Audio554709$16 implements MetadataFetchTask.LoadListener {
	final Audio554709 this$0;
	final AudioItem val$item;

	Audio554709$16(Audio554709 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata metadata) {
		Audio554709.access$2900(this$0, val$item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// The html is kept only for error codes -3 and -1. Any other code is ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this$0.lastBadHtml = html;
	}
}
