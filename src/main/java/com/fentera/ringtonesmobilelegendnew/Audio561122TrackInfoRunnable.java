/*
 * Opens the track-info dialog for one item without tags. The title and description come from the
 * item, and artist, album, year and shoutcast are set to empty strings.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561122TrackInfoRunnable implements Runnable {
   final Audio561122 activity;
   final AudioItem audioItem;

   Audio561122TrackInfoRunnable(Audio561122 audio, AudioItem item) {
      this.activity = audio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfoDialog();
      // The controls are refreshed before the new fields are filled and before showingTrackInfo is
      // set to true here.
      this.activity.refreshTrackInfoControls();
      this.activity.trackInfoTitle = this.audioItem.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.audioItem.description;
      this.activity.populateTrackInfoFields();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
