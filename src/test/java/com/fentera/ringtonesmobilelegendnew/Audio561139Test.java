/*
 * Tests the Audio561139 screen against an AudioService served before each test, running the
 * services the screen starts after each action. Besides listing tracks, playing one and showing
 * Track info, it checks that an AutoPlayTrack extra plays its track once the list is built, that
 * an asset which cannot be opened yields only a toast, and the playlist manager's load, expand and
 * save actions through Refresh and a second open instance.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio561139 as the start screen opens it, and its own rules. */
@RunWith(RobolectricTestRunner.class)
public class Audio561139Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;

    @Before
    public void serve() {
        audioService = Host.serveAudioService(app);
    }

    /**
     * Gives a view's text while it is visible and null otherwise.
     */
    private String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Chooses Track info in the row's context menu and waits for its task. */
    private void trackInfo(Audio561139 screen, int position) throws Exception {
        screen.onContextItemSelected(Host.contextItem(screen, position, 6));
        // The wait happens only when metadataTask is set; in either case the main looper is idled,
        // so any dialog or toast posted there appears.
        if (screen.metadataTask != null) {
            screen.metadataTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracksPlaysOneAndShowsTrackInfo() throws Exception {
        Audio561139 screen = (Audio561139) Host.openFromStartScreen(R.string.Audio561139_activity_title);
        Host.runStartedServices(app, audioService);
        assertEquals("Ringtones 7", screen.getTitle().toString());
        assertEquals("Tone 1", text(Host.row(screen, 0), android.R.id.text1));
        // Row 2 is the live stream, and its second line holds its description.
        assertEquals("A live stream", text(Host.row(screen, 2), android.R.id.text2));

        Host.row(screen, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The total time shows the tapped track's length in minutes and seconds, 0:05.
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertTrue(Host.row(screen, 1).isActivated());

        // The tag is written into the first row's asset so its info dialog shows Band as the
        // artist.
        Host.tagAsset(app, "audio/Audio561139_tone1.wav", "Band");
        trackInfo(screen, 0);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Band", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("A 440 Hz tone", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    /** Unlike Audio554705, a track asked for by the launching intent plays when the service is stopped. */
    @Test
    public void playsTheTrackTheIntentAsksForOnceItsListIsBuilt() throws Exception {
        // Built directly with an AutoPlayTrack extra of 1, the second row, rather than opened from
        // the start screen.
        Robolectric.buildActivity(Audio561139.class,
                new Intent(app, Audio561139.class).putExtra("AutoPlayTrack", 1)).setup();
        // Playback starts only when the started services run, after the list is built.
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", audioService.getNowPlayingText());
    }

    /** Unlike Audio554705, an asset that cannot be opened shows no info dialog but a toast. */
    @Test
    public void anAssetThatCannotBeOpenedReportsThatTheInfoIsUnavailable() throws Exception {
        Audio561139 screen = (Audio561139) Host.openFromStartScreen(R.string.Audio561139_activity_title);
        Host.runStartedServices(app, audioService);
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "gone.wav";
        // Row 1's uri was set above to an asset that cannot be opened.
        trackInfo(screen, 1);
        // No dialog is made under id 3 or id 2; the failure shows only as the toast.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The options menu's Refresh expands the list again through the screen's manager, which saves
     * it; the Refresh item shows its progress meanwhile. A new instance loads the saved list.
     */
    @Test
    public void refreshExpandsTheListAgainAndANewInstanceLoadsItsSavedCopy() throws Exception {
        Audio561139 screen = (Audio561139) Host.openFromStartScreen(R.string.Audio561139_activity_title);
        // Nothing saved yet: the manager expands the list at open.
        assertEquals("[LOAD, EXPAND]", Host.managerActions(Host.runStartedServices(app, audioService), Audio561139_PlaylistManager.class));
        AudioItem stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        // Fetched before the click so its action view can be checked both during the expand and
        // after it.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The expanded action view shows Refresh's progress until EXPAND has run.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[EXPAND]", Host.managerActions(Host.runStartedServices(app, audioService), Audio561139_PlaylistManager.class));
        assertFalse(refresh.isActionViewExpanded());
        // The list after Refresh is made of new items, not those from the first expand.
        assertNotSame(stream, ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2));
        // There is no row at position 3, so Refresh replaced the list rather than adding to it.
        assertNull(Host.row(screen, 3));
        // The manager reports the refreshed list as saved.
        assertEquals(PlaylistStatus.SAVED, Audio561139_PlaylistManager.readStatus(screen));

        // The second instance opens while the first stays open.
        Activity again = Host.openFromStartScreen(R.string.Audio561139_activity_title);
        // Each open instance saves the loaded list again.
        assertEquals("[LOAD, SAVE, SAVE]", Host.managerActions(Host.runStartedServices(app, audioService), Audio561139_PlaylistManager.class));
        // The new instance shows the saved list, with the live stream on row 2.
        assertEquals("Live stream", text(Host.row(again, 2), android.R.id.text1));
    }
}
