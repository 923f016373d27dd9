/*
 * Closes dialog 3 on Audio567679 and shows the unable-to-get-track-info toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio567679ErrorRunnable implements Runnable {
	final Audio567679 audio;
	
	Audio567679ErrorRunnable(Audio567679 audioActivity) {
		audio = audioActivity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
