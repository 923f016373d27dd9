/*
 * Removes the managed dialog with id 3 of an Audio561139 screen, then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio561139ErrorRunnable implements Runnable {
	final Audio561139 outer;

	Audio561139ErrorRunnable(Audio561139 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
