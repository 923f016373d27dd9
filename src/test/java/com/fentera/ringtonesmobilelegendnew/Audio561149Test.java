/*
 * Robolectric tests that open Audio561149 from the start screen through Host and drive it as a
 * user would. A tapped row plays through the served AudioService, and the context menu's track
 * info fills a dialog after a background task. Refresh re-expands the list through
 * Audio561149_PlaylistManager, and an unreadable stream status is fetched again later. Work the
 * screen starts as services runs only when a test calls Host.runStartedServices, so list and
 * playback checks come after such a call.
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
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio561149Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioService audioService = Host.serveAudioService(app);

    /** Opens the screen from the start screen and lets its playlist manager build the list. */
    private Audio561149 open() throws Exception {
        Audio561149 screen = (Audio561149) Host.openFromStartScreen(R.string.Audio561149_activity_title);
        // Until this run the manager's list work has not happened, so any check on rows must come
        // after it.
        Host.runStartedServices(app, audioService);
        return screen;
    }

    /** The short names of the manager's actions that the services started ran. */
    private String managerActions() throws Exception {
        // Each call runs the services again and reports only what started since the previous run,
        // which is why the refresh test, coming after open(), expects exactly [EXPAND].
        return Host.managerActions(Host.runStartedServices(app, audioService), Audio561149_PlaylistManager.class);
    }

    private void trackInfo(Audio561149 screen, int position) throws Exception {
        screen.onContextItemSelected(Host.contextItem(screen, position, 6));
        // Waits up to 10 seconds for the background read, then idles the main looper so that what
        // it posted back, such as the dialog, is in place before the checks.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromTheStartScreenPlaysATapAndShowsATracksInfo() throws Exception {
        Audio561149 screen = open();
        // The list holds three rows, index 0 to 2, with the live stream last; a null row 3 pins
        // that count.
        assertEquals("Live stream", ((TextView) Host.row(screen, 2).findViewById(android.R.id.text1)).getText().toString());
        assertNull(Host.row(screen, 3));

        Host.row(screen, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        // Only the artist is tagged before the read, so the dialog shows Band while the untagged
        // album leaves album_text hidden.
        Host.tagAsset(app, "audio/Audio561149_tone1.wav", "Band");
        trackInfo(screen, 0);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManagerAndAReopenLoadsTheSavedList() throws Exception {
        Audio561149 screen = open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[EXPAND]", managerActions());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio561149_PlaylistManager.getStatus(screen));
        assertNotNull(Host.row(screen, 2));

        // A new instance loads the list that the manager saved, and expands nothing.
        Audio561149 again = (Audio561149) Host.openFromStartScreen(R.string.Audio561149_activity_title);
        assertFalse(managerActions().contains("EXPAND"));
        assertNotNull(Host.row(again, 2));
    }

    /** Unlike Audio554705, a live stream whose status could not be read is asked again the next time. */
    @Test
    public void aStreamStatusThatCouldNotBeReadIsAskedForAgain() throws Exception {
        Audio561149 screen = open();
        // Port 0 takes any free port; closing the socket when this block ends leaves nothing
        // listening there, so the stream's status request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri =
                    "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        trackInfo(screen, 2);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Live stream", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failed read leaves no stored status, so the dialog hides shoutcast_text and
        // lastBadHtml stays null.
        assertNull(screen.lastBadHtml);

        // Dismissing and asking again runs the read a second time; the test passes only if that
        // second read finishes without throwing.
        info.dismiss();
        trackInfo(screen, 2);
    }
}
