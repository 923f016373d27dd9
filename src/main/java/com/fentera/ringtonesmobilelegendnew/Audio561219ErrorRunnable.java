/*
 * Closes dialog 3 on the Audio561219 screen and shows a long toast saying track info could not be
 * obtained.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio561219ErrorRunnable implements Runnable
{
	final Audio561219 audio;

	Audio561219ErrorRunnable(Audio561219 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
