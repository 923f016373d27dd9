/*
 * Shows the track-info dialog (id 2) for one item after its tags are read. The title and
 * description come from the item, and the artist, album and year come from the TrackInfo.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561122TrackInfoCallback implements TrackInfoCallback {
   final Audio561122 activity;
   final AudioItem audioItem;

   Audio561122TrackInfoCallback(Audio561122 audio, AudioItem item) {
      this.activity = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);

      this.activity.clearTrackInfoDialog();
      this.activity.trackInfoTitle = this.audioItem.title;
      
      // A null result, which AssetMetadataTask returns when its read throws, gives empty strings,
      // so the dialog still opens.
      if (info != null) {
         this.activity.trackInfoArtist = (info).artist;
         this.activity.trackInfoAlbum = (info).album;
         this.activity.trackInfoYear = (info).year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.audioItem.description;
      this.activity.populateTrackInfoFields();
      // showingTrackInfo is set before refreshTrackInfoControls runs. Audio561122TrackInfoRunnable
      // calls refreshTrackInfoControls before any field is filled.
      this.activity.showingTrackInfo = true;
      this.activity.refreshTrackInfoControls();
      this.activity.showDialog(2);
   }
}
