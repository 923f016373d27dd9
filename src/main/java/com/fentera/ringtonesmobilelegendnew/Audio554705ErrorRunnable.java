/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio554705ErrorRunnable implements Runnable {

    final Audio554705 owner;

    Audio554705ErrorRunnable(Audio554705 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
