/*
 * Closes dialog 3 on Audio566453 and shows the unable-to-get-track-info message as a toast.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio566453ErrorRunnable implements Runnable {
    final Audio566453 activity;

    Audio566453ErrorRunnable(Audio566453 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
