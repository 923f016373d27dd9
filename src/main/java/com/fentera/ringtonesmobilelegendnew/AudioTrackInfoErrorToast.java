/*
 * Runnable that removes dialog 3 from Audio567741 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.widget.Toast;

final class AudioTrackInfoErrorToast implements Runnable {

    final Audio567741 audio;

    AudioTrackInfoErrorToast(Audio567741 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
