/*
 * Hands the metadata lookup result for one item to Audio561122. On success the item and metadata
 * go to showTrackInfoDialog; on error codes -3 and -1 the received text is kept in lastBadHtml,
 * and other codes are ignored.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561122LoadListener implements MetadataFetchTask.ItemCallback {
   final Audio561122 activity;
   final AudioItem audioItem;

   Audio561122LoadListener(Audio561122 audio, AudioItem item) {
      this.activity = audio;
      this.audioItem = item;
   }

   @Override
   public final void onMetadataLoaded(ShoutcastMetadata metadata) {
      this.activity.showTrackInfoDialog(this.audioItem, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      if (code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }
   }
}
