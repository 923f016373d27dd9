/*
 * Passes a metadata fetch result for one audio item to the owning Audio561162: loaded metadata
 * goes to showTrackInfo, and for error codes -3 or -1 the response text is kept in lastBadHtml.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561162MetadataCallback implements MetadataFetchTask.ItemCallback {
    final Audio561162 outer;
    final AudioItem item;

    Audio561162MetadataCallback(Audio561162 pMain, AudioItem audioItem) {
        outer = pMain;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String responseStr, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = responseStr;
        }
    }


}
