package com.fentera.ringtonesmobilelegendnew;

/**
 * Forwards fetched stream metadata for a single item to its owner and keeps the page from failed
 * responses.
 */
final class TrackInfoItemCallback implements MetadataFetcher.ItemCallback
{
  private final Audio567733 owner;
  private final AudioItem item;

    TrackInfoItemCallback(Audio567733 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadataReceived(ShoutcastMetadata metadata)
    {
        Audio567733.access$2900(owner, item, metadata);
    }

    @Override
    public void onResponse(String html, int id)
    {
        // Only responses with ids -3 and -1 are kept in lastBadHtml; other ids leave it unchanged.
        if (id == -3 || id == -1)
            owner.lastBadHtml = html;
    }

}
