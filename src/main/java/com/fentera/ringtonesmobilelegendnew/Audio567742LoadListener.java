/*
 * Fetch callback for one AudioItem on an Audio567742 screen: a loaded result goes to
 * showTrackInfo, which posts the dialog update to the activity's handler.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567742LoadListener implements MetadataFetchTask.ItemCallback
{
	final Audio567742 owner;
	final AudioItem item;
	
	Audio567742LoadListener(Audio567742 a_owner, final AudioItem item)
	{
		owner = a_owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final ShoutcastMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);										
	}
	
	@Override
	public final void onError(final String html, final int statusCode)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml; any other error is ignored.
		if ((statusCode == -3) || (statusCode == -1))
		{
			owner.lastBadHtml = html;
		}
	}
}
