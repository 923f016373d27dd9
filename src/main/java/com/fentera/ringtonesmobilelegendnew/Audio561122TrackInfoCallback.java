package com.fentera.ringtonesmobilelegendnew;

final class Audio561122TrackInfoCallback implements TrackInfoCallback {
   final Audio561122 this$0;
   final AudioItem val$item;

   Audio561122TrackInfoCallback(Audio561122 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Removes dialog 3 before showing the track info dialog 2.
      this.this$0.removeDialog(3);

      this.this$0.clearTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      
      // With no info, artist, album and year are set to empty strings so stale values from an
      // earlier item are not shown.
      if (info != null) {
         this.this$0.trackInfoArtist = (info).artist;
         this.this$0.trackInfoAlbum = (info).album;
         this.this$0.trackInfoYear = (info).year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.populateTrackInfoFields();
      this.this$0.showingTrackInfo = true;
      // Runs before showDialog so the dialog opens with the fields already set.
      this.this$0.refreshTrackInfoControls();
      this.this$0.showDialog(2);
   }
}
