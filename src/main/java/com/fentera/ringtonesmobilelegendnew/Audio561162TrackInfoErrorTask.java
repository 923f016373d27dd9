/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the owning Audio561162 as context.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio561162TrackInfoErrorTask implements Runnable {
    final Audio561162 outer;

    Audio561162TrackInfoErrorTask(Audio561162 pMain) {
        outer = pMain;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
