/*
 * Robolectric tests for the Audio567679 screen. Before each test, open() serves an AudioService,
 * opens the screen from the start screen and runs the started services, so the playlist exists
 * before any row is read. The trackInfo helper tags Tone 1's asset, chooses Track info on row 0,
 * waits for infoTask and returns dialog 2. The tests cover playback and track info, reopening the
 * last info from the progress dialog, and the manager's EXPAND, SAVE and LOAD actions across
 * Refresh and a second instance.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio567679Test {

    /**
     * Robolectric's application, passed to every Host call that serves the service, tags assets or
     * runs started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio567679 activity;

    /**
     * The service is served before the screen opens, and the started services run afterwards, so
     * each test begins with the list built.
     */
    @Before
    public void open() throws Exception {
        audioService = Host.serveAudioService(app);
        activity = (Audio567679) Host.openFromStartScreen(R.string.Audio567679_activity_title);
        Host.runStartedServices(app, audioService);
    }

    /**
     * Unlike the helpers that check visibility, this returns the text even when the view is
     * hidden.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The short names of the actions that the screen's playlist manager ran. */
    /** Track info of the first row, with the artist tag that Audio567679TrackInfoCallback takes from the asset. */
    private Dialog trackInfo() throws Exception {
        // The tag is set before Track info is chosen, so infoTask reads "Band" as the artist.
        Host.tagAsset(app, "audio/Audio567679_tone1.wav", "Band");
        activity.onContextItemSelected(Host.contextItem(activity, 0, 6));
        // Blocks up to 10 seconds for the background read; idling the main looper afterwards runs
        // its result on the UI thread and shows dialog 2.
        activity.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getDialogById(2);
    }

    @Test
    public void playsATappedTrackAndShowsTrackInfo() throws Exception {
        Host.row(activity, 1).performClick();
        // Running the started services turns the queued play request into playback and fills the
        // now-playing texts.
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(activity.getWindow().getDecorView(), R.id.time_total));

        View info = trackInfo().getWindow().getDecorView();
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("A 440 Hz tone", text(info, R.id.description_text));
    }

    /** Unlike Audio554705, the progress dialog with no track pending opens the last info again. */
    @Test
    public void theProgressDialogWithNoTrackPendingShowsTheLastInfo() throws Exception {
        // Dismissing the info first means that a showing dialog 2 afterwards proves the screen
        // reopened it.
        trackInfo().dismiss();
        // Dialog 3 is the progress dialog; with no track pending, the screen shows the last info
        // dialog instead, once the looper idles.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        // "Band" here comes from the earlier read; nothing was tagged or read again.
        assertEquals("Band", text(info.getWindow().getDecorView(), R.id.artist_text));
    }

    /**
     * The options menu's Refresh expands the list again through the screen's manager, which saves
     * it; the Refresh item shows its progress meanwhile. A new instance loads the saved list.
     */
    @Test
    public void refreshExpandsTheListAgainAndANewInstanceLoadsItsSavedCopy() throws Exception {
        AudioItem stream = Host.item(activity, 2);
        assertEquals("Live stream", stream.title);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Refresh runs only EXPAND, without a LOAD first.
        assertEquals("[EXPAND]", Host.managerActions(Host.runStartedServices(app, audioService), Audio567679_PlaylistManager.class));
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(stream, Host.item(activity, 2));
        // There is still no fourth row after expanding, so the list was replaced rather than
        // extended.
        assertNull(Host.row(activity, 3));
        assertEquals(PlaylistStatus.SAVED, Audio567679_PlaylistManager.getStatus(activity));

        // A second instance opens while the first stays alive, which accounts for two SAVE actions
        // after the LOAD.
        Audio567679 again = (Audio567679) Host.openFromStartScreen(R.string.Audio567679_activity_title);
        // Each open instance saves the loaded list again.
        assertEquals("[LOAD, SAVE, SAVE]", Host.managerActions(Host.runStartedServices(app, audioService), Audio567679_PlaylistManager.class));
        // Row 2 of the new instance shows the live stream from the saved list.
        assertEquals("Live stream", text(Host.row(again, 2), android.R.id.text1));
    }
}
