package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio554709ErrorRunnable implements Runnable {
	final Audio554709 this$0;

	Audio554709ErrorRunnable(Audio554709 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so the message is not left behind it.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
