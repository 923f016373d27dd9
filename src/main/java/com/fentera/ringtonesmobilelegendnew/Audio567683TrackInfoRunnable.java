package com.fentera.ringtonesmobilelegendnew;

final class Audio567683TrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio567683 this$0;
    final /* synthetic */ AudioItem val$info;

    Audio567683TrackInfoRunnable(Audio567683 audio567683, AudioItem audioItem) {
        this.this$0 = audio567683;
        this.val$info = audioItem;
    }

    @Override
    public final void run() {
        // This fallback shows the item's own title and description and clears the fetched fields.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoDialog();
        // Unlike the result callback, refreshTrackInfoControls runs here before the fields are filled in.
        this.this$0.refreshTrackInfoControls();
        this.this$0.trackInfoTitle = this.val$info.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$info.description;
        this.this$0.populateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
