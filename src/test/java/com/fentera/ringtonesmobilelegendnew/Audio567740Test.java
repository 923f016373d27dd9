/*
 * Robolectric test that opens the Audio567740 screen from the start screen, runs the services it
 * starts against a served AudioService, then opens Track info for the second row and checks the
 * dialog's title, tagged artist and description.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio567740Test {

    /** The start screen opens it; its Track info reads the tags through Audio567740TrackInfoCallback. */
    @Test
    public void opensFromTheStartScreenAndShowsATracksInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audioService = Host.serveAudioService(app);
        // The artist tag is keyed on tone2's asset descriptor, the track that row 1, picked below,
        // shows as "Tone 2".
        Host.tagAsset(app, "audio/Audio567740_tone2.wav", "Band");
        Audio567740 screen = (Audio567740) Host.openFromStartScreen(R.string.Audio567740_activity_title);
        // Its list holds a live stream, so its own playlist manager builds the list.
        Host.runStartedServices(app, audioService);
        assertEquals("Ringtones 22", screen.getTitle().toString());

        // trackInfo chooses the row's context item of group 6, waits up to 10 s for any pending
        // task, idles the main looper and returns the dialog with id 2.
        Dialog info = Host.trackInfo(screen, 1);
        // Checks that the dialog was shown, not only created.
        assertTrue(info.isShowing());
        assertEquals("Tone 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A 660 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
