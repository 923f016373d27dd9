/*
 * Sends the result of a metadata fetch for one item back to Audio567738. Loaded metadata goes to
 * showTrackInfo with that item. For codes -3 and -1 the error text is kept in lastBadHtml, and any
 * other code is ignored.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567738LoadListener implements MetadataFetchTask.ItemCallback
{
	final Audio567738 owner;
	final AudioItem item;
	
	Audio567738LoadListener(Audio567738 forwardRefToOuterInstance, AudioItem forwardRefToItem)
	{
		owner = forwardRefToOuterInstance;
		item = forwardRefToItem;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String html, int httpStatus)
	{
		// Callback so we can examine fetch results
		if (httpStatus == -3 || httpStatus == -1)
			owner.lastBadHtml = html;
	}
}
