/*
 * Drives the Audio554714 screen against a served AudioService, opening it from the start screen
 * before each test. Actions such as Refresh, a row tap or Pause only send intents to started
 * services, so each action is followed by running those services before the result is checked. The
 * tests cover Refresh expanding the list again through the screen's playlist manager, playing a
 * tapped track, the Track info dialog read on trackInfoTask, the order of fields in the shared
 * text, and a current-time view that blinks only during playback.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio554714Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in launch before each test; every started service intent is run against this same
     * instance.
     */
    private AudioService audioService;
    private Audio554714 activity;

    /** Serves the bound AudioService as the host does; the start screen's row opens the screen. */
    @Before
    public void launch() throws Exception {
        audioService = Host.serveAudioService(app);
        activity = (Audio554714) Host.openFromStartScreen(R.string.Audio554714_activity_title);
        Host.runStartedServices(app, audioService);
    }

    @Test
    public void opensFromTheStartScreenPlaysATappedTrackAndShowsItsInfo() throws Exception {
        // Its list holds a live stream, so its playlist manager built the list, and Refresh builds it again.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh shows up as the manager's EXPAND action, named with the manager's prefix, as the
        // first intent the services run after it.
        assertEquals(Audio554714_PlaylistManager.getActionPrefix() + "action.EXPAND",
                Host.runStartedServices(app, audioService).get(0).getAction());
        assertEquals("Live stream", ((TextView) Host.row(activity, 2).findViewById(android.R.id.text1)).getText().toString());

        Host.row(activity, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertTrue(Host.row(activity, 1).isActivated());

        Host.tagAsset(app, "audio/Audio554714_tone1.wav", "Band");
        // Context item 6 on row 0 is Track info; the wait of up to ten seconds covers the
        // background read, and idling the main looper afterwards lets the dialog be shown.
        activity.onContextItemSelected(Host.contextItem(activity, 0, 6));
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // No album tag was written, so the album line is hidden instead of being shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /** Unlike Audio554705, the shared text names the album before the artist. */
    @Test
    public void sharedTextPutsTheAlbumBeforeTheArtist() throws Exception {
        // The tags are set on row 1's adapter item itself, so the share text built from that item
        // picks them up.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        item.artist = "Band";
        item.album = "LP";
        item.year = "2001";
        // Context item 4 on row 1 starts the share intent, which is read back as the next started
        // activity.
        activity.onContextItemSelected(Host.contextItem(activity, 1, 4));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Tone 2 (LP, Band, 2001)", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Whether the view shows or hides itself within two blinks. */
    private boolean blinks(View view) {
        int shown = view.getVisibility();
        // Eight steps of 250 ms span two seconds; the view counts as blinking as soon as its
        // visibility differs from the first reading.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (view.getVisibility() != shown) {
                return true;
            }
        }
        return false;
    }

    /** Unlike Audio554705, the current time blinks while a track plays and holds still while it is paused. */
    @Test
    public void theTimeBlinksWhilePlayingAndHoldsStillWhilePaused() throws Exception {
        View time = activity.findViewById(R.id.time_current);
        Host.row(activity, 0).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(blinks(time));

        // Pause, like play, only takes effect once the started services run.
        activity.findViewById(R.id.pause).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPaused());
        // While paused, the visibility stays as first read through all eight steps, so blinks
        // returns false.
        assertFalse(blinks(time));
    }
}
