/*
 * Delivers the metadata lookup for one item to Audio561149.loadTrackInfo. On error code -3 or -1
 * it saves the error's text in lastBadHtml.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561149LoadListener implements MetadataFetchTask.ItemCallback
{
	final Audio561149 activity;
	final AudioItem item;

	Audio561149LoadListener(Audio561149 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata info)
	{
		activity.loadTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String trackInfoKey, int type)
	{
		// Any other code leaves lastBadHtml unchanged.
		if (type == -3 || type == -1)
		{
			activity.lastBadHtml = trackInfoKey;
		}
	}
}
