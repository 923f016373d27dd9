/*
 * Closes dialog 3 on Audio567689 and shows a long toast saying track info could not be obtained.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio567689ErrorRunnable implements Runnable {
	final Audio567689 audio;
	
	Audio567689ErrorRunnable(Audio567689 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// Loading dialog
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
