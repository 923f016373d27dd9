/*
 * Carries the metadata lookup result for one item back to its Audio554714 screen. Loaded metadata
 * goes with the item to fetchTrackInfo, and an error with code -3 or -1 stores its text in
 * lastFetchedHtml.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio554714LoadListener implements MetadataFetchTask.ItemCallback
{

    final Audio554714 owner;
    final AudioItem item;

    Audio554714LoadListener(final Audio554714 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata metadata)
    {
        owner.fetchTrackInfo(item, metadata);
    }

    @Override
    // Remember the html for these result codes
    public final void onError(final String html, final int error)
    {
        // Any other code leaves lastFetchedHtml unchanged.
        if (error == -3 || error == -1)
        {
            owner.lastFetchedHtml = html;
        }
    }
}
