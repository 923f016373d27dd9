/*
 * Runs when getting an item's track info fails: it removes this screen's managed dialog with id 3
 * and shows a long toast with the unable_to_get_track_info text.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class Audio554714ErrorRunnable
    implements Runnable
{

    final Audio554714 owner;

    Audio554714ErrorRunnable(final Audio554714 audio554714)
    {
        super();
        owner = audio554714;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
