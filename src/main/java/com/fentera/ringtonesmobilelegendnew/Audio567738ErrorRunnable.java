/*
 * Closes dialog 3 on Audio567738 and shows a long toast with the unable-to-get-track-info message.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio567738ErrorRunnable implements Runnable
{
	final Audio567738 owner;
	Audio567738ErrorRunnable(Audio567738 forwardRefToOuterInstance)
	{
		this.owner = forwardRefToOuterInstance;
	}
	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
