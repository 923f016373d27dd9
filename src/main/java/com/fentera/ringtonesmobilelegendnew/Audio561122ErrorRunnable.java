package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio561122ErrorRunnable implements Runnable {
   final Audio561122 this$0;

   Audio561122ErrorRunnable(Audio561122 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Shown instead of dialog 2 once dialog 3 is removed.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
