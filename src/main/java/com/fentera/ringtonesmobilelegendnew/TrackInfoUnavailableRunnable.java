/*
 * Closes dialog 3 on the owner and shows a long toast saying track info couldn't be fetched.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Audio554716 owner;
	
	TrackInfoUnavailableRunnable(Audio554716 aOwner) {
		owner = aOwner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
