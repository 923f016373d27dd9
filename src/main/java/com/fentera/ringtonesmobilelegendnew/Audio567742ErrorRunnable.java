/*
 * Runnable that ends a failed track-info request on an Audio567742 screen: it removes the progress
 * dialog and shows a long toast.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio567742ErrorRunnable implements Runnable
{
	final Audio567742 owner;
	
	Audio567742ErrorRunnable(Audio567742 a_owner)
	{
		owner = a_owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);	// progress dialog
		final Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
