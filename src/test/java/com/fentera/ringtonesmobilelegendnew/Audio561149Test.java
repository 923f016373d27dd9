package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio561149Test {

    @Test
    public void opensFromTheStartScreenPlaysATapAndShowsATracksInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audioService = Host.serveAudioService(app);
        Audio561149 screen = (Audio561149) Host.openFromStartScreen(R.string.Audio561149_activity_title);
        Host.runStartedServices(app, audioService);
        assertNull(Host.row(screen, 2));

        Host.row(screen, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        Host.tagAsset(app, "audio/Audio561149_tone1.wav", "Band");
        screen.onContextItemSelected(Host.contextItem(screen, 0, 6));
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
