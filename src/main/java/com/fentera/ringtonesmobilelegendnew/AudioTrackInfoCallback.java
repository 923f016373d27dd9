/*
 * Fills the track-info fields of Audio567741 for one item when the track lookup returns, then
 * shows dialog 2. Title and description come from the item; artist, album and year come from
 * trackInfo, or are empty when it is null; shoutcast is always cleared.
 */
package com.fentera.ringtonesmobilelegendnew;

final class AudioTrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio567741 audio;

    AudioTrackInfoCallback(Audio567741 audio, AudioItem musicItem) {
        this.audio = audio;
        this.item = musicItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are set before populateTrackInfoFields copies them, and showDialog(2) runs
        // last so the dialog opens already filled.
        audio.populateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoControls();
        audio.showDialog(2);
    }
}
