/*
 * Removes the managed dialog with id 3 of an Audio561200 screen, then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

// Runnable after failing to get track information.
final class Audio561200ErrorRunnable implements Runnable
{
	final Audio561200 audio;
	Audio561200ErrorRunnable(Audio561200 audio)
	{
		this.audio=audio;
	}

	@Override
	public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
