/*
 * Sends the result of a metadata fetch for one item back to Audio566453. On success the item and
 * its metadata go to showTrackInfo. On failure the received text is stored in lastBadHtml, but
 * only for codes -3 and -1.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio566453LoadListener implements MetadataFetchTask.ItemCallback {
    final Audio566453 activity;
    final AudioItem audioItem;

    Audio566453LoadListener(Audio566453 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(final String badHtml, final int errorCode) {
        // only these error codes keep the received response
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = badHtml;
        }
    }
}
