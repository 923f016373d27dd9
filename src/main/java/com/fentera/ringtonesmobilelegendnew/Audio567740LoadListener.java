/*
 * Fetch callback for one AudioItem on an Audio567740 screen: a loaded result goes to
 * showTrackInfo, which posts the dialog update to the activity's handler.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567740LoadListener
	implements MetadataFetchTask.ItemCallback
{
	Audio567740LoadListener(Audio567740 audio567740, AudioItem audioitem)
	{
		activity = audio567740;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata shoutcastmetadata)
	{
		activity.showTrackInfo(item, shoutcastmetadata);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Only codes -3 and -1 store the message in lastBadHtml; any other error is dropped
		// without effect.
		if (errorCode == -3 || errorCode == -1)
			activity.lastBadHtml = errorMessage;
	}

	final Audio567740 activity;
	private final AudioItem item;
}
