/*
 * Passes a metadata fetch result for one AudioItem to Audio567741: loaded metadata goes to
 * showTrackInfo, and for error codes -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.fentera.ringtonesmobilelegendnew;

final class AudioItemLoadListener implements MetadataFetchTask.ItemCallback {

    final AudioItem item;
    final Audio567741 audio;

    AudioItemLoadListener(Audio567741 audio, AudioItem musicItem) {
        this.audio = audio;
        this.item = musicItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1)  {
            audio.lastBadHtml = html;
        }
    }
}
