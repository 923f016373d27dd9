package com.fentera.ringtonesmobilelegendnew;

final class Audio561122TrackInfoRunnable implements Runnable {
   final Audio561122 this$0;
   final AudioItem val$item;

   Audio561122TrackInfoRunnable(Audio561122 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Used when track info is not fetched: shows dialog 2 with only the item's own title and
      // description.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfoDialog();
      this.this$0.refreshTrackInfoControls();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.populateTrackInfoFields();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
