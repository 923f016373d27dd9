/*
 * Removes the managed dialog with id 3 of an Audio561183 screen and shows a long
 * unable_to_get_track_info toast.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio561183ErrorRunnable implements Runnable {
	final Audio561183 audio;
	
	Audio561183ErrorRunnable (Audio561183 a) {
		audio = a;
	}

	@Override
	public final void run () {
		audio.removeDialog(3);
		Toast.makeText(
			audio, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}
}
