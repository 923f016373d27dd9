/*
 * Closes dialog 3 on Audio566838 and shows a long toast with the unable-to-get-track-info message.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio566838ErrorRunnable implements Runnable {

	final Audio566838 audio566838;
	Audio566838ErrorRunnable(Audio566838 ans) { audio566838 = ans; }

	@Override
	public final void run() {
		audio566838.removeDialog(3);
		Toast.makeText(audio566838, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
