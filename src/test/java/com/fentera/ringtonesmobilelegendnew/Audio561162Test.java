/*
 * Robolectric tests that open Audio561162 from the start screen through Host and play a tapped row
 * through the served AudioService. They show a tagged asset's info dialog once activeTask
 * finishes. They also check that Refresh re-expands the list through Audio561162_PlaylistManager,
 * while a reopened screen loads the saved list instead. Services the screen starts run only when a
 * test calls Host.runStartedServices.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio561162Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioService audioService = Host.serveAudioService(app);

    /** Opens the screen from the start screen and lets its playlist manager build the list. */
    private Audio561162 open() throws Exception {
        Audio561162 screen = (Audio561162) Host.openFromStartScreen(R.string.Audio561162_activity_title);
        // Running the started services lets the manager build the list, so row checks must come
        // after this.
        Host.runStartedServices(app, audioService);
        return screen;
    }

    /** The short names of the manager's actions that the services started ran. */
    private String managerActions() throws Exception {
        // Each call runs the services again and reports only what started since the last run, so
        // after open() the refresh test expects exactly [EXPAND].
        return Host.managerActions(Host.runStartedServices(app, audioService), Audio561162_PlaylistManager.class);
    }

    @Test
    public void opensFromTheStartScreenPlaysATapAndShowsATracksInfo() throws Exception {
        Audio561162 screen = open();
        assertEquals("Live stream", ((TextView) Host.row(screen, 2).findViewById(android.R.id.text1)).getText().toString());
        // Three rows with the stream at index 2; a null row 3 pins the count.
        assertNull(Host.row(screen, 3));

        Host.row(screen, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        Host.tagAsset(app, "audio/Audio561162_tone1.wav", "Band");
        screen.onContextItemSelected(Host.contextItem(screen, 0, 6));
        // This screen holds its background read in activeTask; waiting up to 10 seconds for it and
        // idling the main looper puts the dialog in place before the checks.
        screen.activeTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManagerAndAReopenLoadsTheSavedList() throws Exception {
        Audio561162 screen = open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded until the manager's expand has run in the
        // services below, then collapses.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[EXPAND]", managerActions());
        assertFalse(refresh.isActionViewExpanded());
        // This manager exposes its status through readStatus; SAVED is the state a new instance
        // finds when it loads instead of expanding.
        assertEquals(PlaylistStatus.SAVED, Audio561162_PlaylistManager.readStatus(screen));
        assertNotNull(Host.row(screen, 2));

        // A new instance loads the list that the manager saved, and expands nothing.
        Audio561162 again = (Audio561162) Host.openFromStartScreen(R.string.Audio561162_activity_title);
        // The reopened screen's services run here, and none of their actions is an expand.
        assertFalse(managerActions().contains("EXPAND"));
        assertNotNull(Host.row(again, 2));
    }
}
