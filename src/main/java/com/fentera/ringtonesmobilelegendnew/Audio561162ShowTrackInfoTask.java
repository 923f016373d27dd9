/*
 * Runnable that shows basic track info for one item with no fetched details: it removes dialog 3,
 * sets title and description from the item and clears the artist, album, year and Shoutcast
 * fields, binds the view, marks the info as showing and opens dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561162ShowTrackInfoTask implements Runnable {
    final Audio561162 outer;
    final AudioItem item;

    Audio561162ShowTrackInfoTask(Audio561162 pMain, AudioItem audioItem) {
        outer = pMain;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }



}
