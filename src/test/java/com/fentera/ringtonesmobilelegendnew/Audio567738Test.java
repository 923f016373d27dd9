package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio567738Test {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void opensFromTheStartScreenPlaysATapAndShowsTrackInfo() throws Exception {
        AudioService audioService = Host.serveAudioService(app);
        Audio567738 activity = (Audio567738) Host.openFromStartScreen(R.string.Audio567738_activity_title);
        Host.runStartedServices(app, audioService);
        assertEquals("Tone 1", text(Host.row(activity, 0), android.R.id.text1));

        Host.row(activity, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(activity.getWindow().getDecorView(), R.id.time_total));

        // Track info: the tag that $17 takes from the asset, and the track's description.
        Host.tagAsset(app, "audio/Audio567738_tone1.wav", "Band");
        activity.onContextItemSelected(Host.contextItem(activity, 0, 6));
        activity.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        View info = shadowOf(activity).getDialogById(2).getWindow().getDecorView();
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("A 440 Hz tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }
}
