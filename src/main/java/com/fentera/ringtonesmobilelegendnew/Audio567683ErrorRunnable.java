/*
 * Closes dialog 3 on Audio567683 and shows the unable-to-get-track-info message as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio567683ErrorRunnable implements Runnable {
    final Audio567683 activity;

    Audio567683ErrorRunnable(Audio567683 audio567683) {
        this.activity = audio567683;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
