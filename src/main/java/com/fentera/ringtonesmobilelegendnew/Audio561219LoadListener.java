/*
 * Sends the result of a metadata fetch for one item back to Audio561219; loaded metadata goes to
 * loadTrackInfo with that item.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561219LoadListener implements MetadataFetchTask.ItemCallback
{
	final Audio561219 audio;
	final AudioItem item;

	Audio561219LoadListener(Audio561219 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata meta)
	{
		this.audio.loadTrackInfo(this.item, meta);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Any other code is ignored and nothing is stored.
		if ( code == -3 || code == -1 )
			this.audio.lastBad7Html = message;
	}
}
