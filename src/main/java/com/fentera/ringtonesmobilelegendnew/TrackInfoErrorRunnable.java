package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

// Reports that the track info could not be loaded.
final class TrackInfoErrorRunnable implements Runnable
{
    // Members
    final AndromoActivity activity;

    /**
     * Ctor
     */
    TrackInfoErrorRunnable(AndromoActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Remove the loading dialog and show an error message.
     */
    @Override
    public final void run()
    {
        // The loading dialog is removed even on error, so the user is not left waiting on it.
        activity.removeDialog(3);

        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();

    }
}
