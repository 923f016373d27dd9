package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

/**
 * Show an error message when track info could not be obtained.
 */
final class Audio566450ErrorRunnable implements java.lang.Runnable {
	final Audio566450 outer;

	/**
	 * Keeps the screen, which owns dialog 3 and serves as the toast's context.
	 */
	Audio566450ErrorRunnable(Audio566450 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
        // Dialog 3 is removed first, so it does not stay on screen behind the toast.
        outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
