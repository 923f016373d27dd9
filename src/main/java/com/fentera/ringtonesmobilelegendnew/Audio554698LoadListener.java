/*
 * Metadata callback bound to one owner and item: a successful load passes both to the owner's
 * showTrackInfo.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio554698LoadListener implements MetadataFetchTask.ItemCallback {

    final Audio554698 owner;
    final AudioItem item;

    Audio554698LoadListener(Audio554698 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
            owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped.
        if (errorCode == -3 ||
                errorCode == -1) {
            owner.lastBadHtml = errorMessage;
        }
    }
}
