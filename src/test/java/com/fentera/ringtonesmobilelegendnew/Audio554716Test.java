/*
 * Drives the Audio554716 screen against a served AudioService, opening it from the start screen
 * before each test and running the services it starts. One test checks Refresh expanding the list
 * again through the screen's playlist manager, playing a tapped track, and the Track info dialog
 * built once pendingTask finishes. The other checks that asking for info on a row whose asset
 * cannot be opened ends in a toast and no dialog.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio554716Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio554716 activity;

    /** Serves the bound AudioService as the host does; the start screen's row opens the screen. */
    @Before
    public void launch() throws Exception {
        audioService = Host.serveAudioService(app);
        activity = (Audio554716) Host.openFromStartScreen(R.string.Audio554716_activity_title);
        Host.runStartedServices(app, audioService);
    }

    @Test
    public void opensFromTheStartScreenPlaysATappedTrackAndShowsItsInfo() throws Exception {
        // Its list holds a live stream, so its playlist manager built the list, and Refresh builds it again.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh shows up as the manager's EXPAND action, the first intent the services run after
        // it.
        assertEquals(Audio554716_PlaylistManager.getActionPrefix() + "action.EXPAND",
                Host.runStartedServices(app, audioService).get(0).getAction());
        assertEquals("Live stream", ((TextView) Host.row(activity, 2).findViewById(android.R.id.text1)).getText().toString());

        // The tap only sends a play request; playback and the now-playing texts follow once the
        // services run.
        Host.row(activity, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertTrue(Host.row(activity, 1).isActivated());

        Host.tagAsset(app, "audio/Audio554716_tone1.wav", "Band");
        activity.onContextItemSelected(Host.contextItem(activity, 0, 6));
        // Context item 6 on row 0 is Track info; its read runs on pendingTask, which is awaited
        // for up to ten seconds before the main looper is idled so the dialog appears.
        activity.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // No album tag was written for this asset, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /** Unlike Audio554705, which then shows the row's own texts, this screen says the info failed. */
    @Test
    public void trackInfoOfATrackThatCannotBeOpenedSaysSo() throws Exception {
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "gone.wav";
        // Row 1's uri now names an asset that cannot be opened.
        activity.onContextItemSelected(Host.contextItem(activity, 1, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog id 2 is the info dialog checked in the first test; on this failure it is never
        // made.
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
