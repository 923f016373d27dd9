package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio566453Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio566453 activity;

    /** Serves the bound AudioService as the host does; the start screen's row opens the screen. */
    @Before
    public void launch() throws Exception {
        audioService = Host.serveAudioService(app);
        activity = (Audio566453) Host.openFromStartScreen(R.string.Audio566453_activity_title);
        Host.runStartedServices(app, audioService);
    }

    private String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void opensFromTheStartScreenPlaysATappedTrackAndShowsItsInfo() throws Exception {
        Host.row(activity, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text((TextView) activity.findViewById(R.id.track_title)));
        assertEquals("0:05", text((TextView) activity.findViewById(R.id.time_total)));

        // Track info: the asset's tags, read through the screen's own track-info callback ($17).
        Host.tagAsset(app, "audio/Audio566453_tone1.wav", "Band");
        activity.onContextItemSelected(Host.contextItem(activity, 0, 6));
        activity.metadataTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", text((TextView) info.findViewById(R.id.title_text)));
        assertEquals("Band", text((TextView) info.findViewById(R.id.artist_text)));
        assertEquals("A 440 Hz tone", text((TextView) info.findViewById(R.id.description_text)));
    }

    /** Unlike Audio554705 (the row's own texts in the dialog), an asset that cannot be opened gives a toast. */
    @Test
    public void anAssetThatCannotBeOpenedIsReportedByAToast() {
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        item.uri = "missing.wav";
        activity.onContextItemSelected(Host.contextItem(activity, 1, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_find_the_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
