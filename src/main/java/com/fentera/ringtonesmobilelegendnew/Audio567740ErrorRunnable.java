/*
 * Runnable that ends a failed track-info request on an Audio567740 screen: it removes progress
 * dialog 3 and shows a long toast.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio567740ErrorRunnable
	implements Runnable
{

	Audio567740ErrorRunnable(Audio567740 audio567740)
	{
		activity = audio567740;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio567740 activity;
}
