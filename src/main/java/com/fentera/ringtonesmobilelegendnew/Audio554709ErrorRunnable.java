/*
 * Removes this screen's managed dialog with id 3, then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio554709ErrorRunnable implements Runnable {
	final Audio554709 activity;

	Audio554709ErrorRunnable(Audio554709 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
