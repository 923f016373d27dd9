package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a toast that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    private final Audio567733 owner;

    TrackInfoErrorRunnable(Audio567733 owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
