package com.fentera.ringtonesmobilelegendnew;

// Callback for the metadata lookup of a track.
final class Audio561200LoadListener implements MetadataFetchTask.ItemCallback
{
	final Audio561200 audio;
	final AudioItem item;
	Audio561200LoadListener(Audio561200 audio, AudioItem item)
	{
		// Fixed at construction, so the result always goes with the item that asked.
		this.audio=audio; this.item=item;
	}

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata)
    {
        // The lookup result is handed to the activity for this item.
        audio.loadTrackInfo(item, metadata);
    }

    /**
     * A later -3 or -1 replaces the kept text; other codes never clear it.
     */
    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the received text.
        if (errorCode == -3 ||
            errorCode == -1)
            audio.lastBadHtml = html;
    }
}
