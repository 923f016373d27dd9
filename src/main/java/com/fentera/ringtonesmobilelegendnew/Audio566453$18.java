package com.fentera.ringtonesmobilelegendnew;

final class Audio566453$18 implements Runnable {
    final Audio566453 activity;
    final AudioItem audioItem;

    Audio566453$18(Audio566453 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio566453.access$4500(activity);
        Audio566453.access$4700(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio566453.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
