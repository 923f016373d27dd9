/*
 * Forwards loaded metadata for one item to the owner's showTrackInfo, and keeps the HTML from some
 * failures.
 */
package com.fentera.ringtonesmobilelegendnew;

final class TrackInfoItemCallback implements MetadataFetchTask.ItemCallback
{
  private final Audio567733 owner;
  private final AudioItem item;

    TrackInfoItemCallback(Audio567733 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(ShoutcastMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String html, int id)
    {
        // Only error ids -3 and -1 store the HTML in lastBadHtml; other errors are dropped.
        if (id == -3 || id == -1)
            owner.lastBadHtml = html;
    }

}
