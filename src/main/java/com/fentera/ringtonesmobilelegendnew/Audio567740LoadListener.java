package com.fentera.ringtonesmobilelegendnew;

/**
 * Metadata callback for one item: shows the loaded track info, or keeps the error text for some
 * codes.
 */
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
	public final void onError(String s, int i1)
	{
		// Only codes -3 and -1 keep the response text; other codes are ignored.
		if (i1 == -3 || i1 == -1)
			activity.lastBadHtml = s;
	}

	final Audio567740 activity;
	private final AudioItem item;
}
