package com.fentera.ringtonesmobilelegendnew;

final class Audio567683TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Audio567683 this$0;
    final /* synthetic */ AudioItem val$info;

    Audio567683TrackInfoCallback(Audio567683 audio567683, AudioItem audioItem) {
        this.this$0 = audio567683;
        this.val$info = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched track details.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$info.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, the fields are set to empty strings so stale values from an
            // earlier track are not shown.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here because this path only deals with track info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$info.description;
        this.this$0.populateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoControls();
        this.this$0.showDialog(2);
    }
}
