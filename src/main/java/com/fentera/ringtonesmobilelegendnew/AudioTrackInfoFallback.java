/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * all other track-info fields empty. Unlike AudioTrackInfoCallback, it calls
 * refreshTrackInfoControls before the fields are set and before showingTrackInfo becomes true.
 */
package com.fentera.ringtonesmobilelegendnew;

final class AudioTrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio567741 audio;

    AudioTrackInfoFallback(Audio567741 audio, AudioItem musicItem) {
        this.audio = audio;
        this.item = musicItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.refreshTrackInfoControls();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
