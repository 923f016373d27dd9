/*
 * Removes the managed dialog with id 3 of an Audio561149 screen and shows the
 * unable_to_get_track_info toast.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio561149ErrorRunnable implements Runnable
{
	final Audio561149 activity;

	Audio561149ErrorRunnable(Audio561149 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The literal 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
