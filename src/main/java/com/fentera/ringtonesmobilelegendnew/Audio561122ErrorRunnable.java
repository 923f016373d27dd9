/*
 * Reports a failed track-info lookup on an Audio561122 screen: it removes the managed dialog with
 * id 3 and shows a long unable_to_get_track_info toast.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio561122ErrorRunnable implements Runnable {
   final Audio561122 activity;

   Audio561122ErrorRunnable(Audio561122 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
