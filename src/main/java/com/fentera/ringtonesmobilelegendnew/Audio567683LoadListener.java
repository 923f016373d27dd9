/*
 * Sends the result of a metadata fetch for one item back to Audio567683; loaded metadata goes to
 * showTrackInfo with the item.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567683LoadListener implements MetadataFetchTask.ItemCallback {
    final Audio567683 activity;
    final AudioItem audioItem;

    Audio567683LoadListener(Audio567683 audio567683, AudioItem audioItem) {
        this.activity = audio567683;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata shoutcastMetadata) {
        this.activity.showTrackInfo(this.audioItem, shoutcastMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
