/*
 * Tests the Audio561122 screen as the start screen opens it, with a served AudioService whose
 * started services are run after each step. The first test lists the tracks, plays a tapped one,
 * and reads Track info from both a tagged asset and a live stream's status, which a local
 * StreamStatusServer serves. The second test traces the playlist manager's actions: a first open
 * loads and then expands, Refresh expands again and ends with a saved status, and another instance
 * loads that saved list.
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

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio561122 as the start screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio561122Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives a view's text only while it is visible and null otherwise, so a hidden field such as a
     * stream's artist reads as null.
     */
    private String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Chooses Track info in the row's context menu and returns the info dialog once the info is read. */
    private Dialog trackInfo(Audio561122 screen, int position) throws Exception {
        screen.onContextItemSelected(Host.contextItem(screen, position, 6));
        // Waits up to ten seconds for the background read; the dialog is then made on the main
        // looper, which is idled before the dialog is fetched.
        screen.metadataTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void listsItsTracksPlaysOneAndShowsTrackInfo() throws Exception {
        AudioService audioService = Host.serveAudioService(app);
        Audio561122 screen = (Audio561122) Host.openFromStartScreen(R.string.Audio561122_activity_title);
        Host.runStartedServices(app, audioService);
        assertEquals("Ringtones 6", screen.getTitle().toString());
        assertEquals("Tone 1", text(Host.row(screen, 0), android.R.id.text1));
        // Row 2 is the live stream, and its second line holds its description.
        assertEquals("A live stream", text(Host.row(screen, 2), android.R.id.text2));

        Host.row(screen, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertTrue(Host.row(screen, 1).isActivated());

        // Tagging the first row's asset lets its info dialog show Band as the artist.
        Host.tagAsset(app, "audio/Audio561122_tone1.wav", "Band");
        Dialog info = trackInfo(screen, 0);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Band", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("A 440 Hz tone", text(info.getWindow().getDecorView(), R.id.description_text));

        // A live stream's status, read from its server on a free port (Robolectric prepares a dialog
        // only when it makes it).
        screen.removeDialog(2);
        int port;
        // Port 0 makes the system pick a free port; the socket closes at the end of the block so
        // that StreamStatusServer can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri =
                "http://127.0.0.1:" + port + "/";
        StreamStatusServer server = new StreamStatusServer(port);
        // 3 listeners, 2 of them unique, become the dialog line Listeners: 3 (2 unique).
        server.listeners = 3;
        server.unique = 2;
        server.start();
        try {
            info = trackInfo(screen, 2);
        }
        finally {
            // Stopped in finally, so the port is released even if the read fails.
            server.stop();
        }
        // The status lines are joined with the platform line separator, so the expected text is
        // built with the same one.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 1" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info.getWindow().getDecorView(), R.id.shoutcast_text));
        assertNull(text(info.getWindow().getDecorView(), R.id.artist_text));
    }

    /**
     * The options menu's Refresh expands the list again through the screen's manager, which saves
     * it; the Refresh item shows its progress meanwhile. A new instance loads the saved list.
     */
    @Test
    public void refreshExpandsTheListAgainAndANewInstanceLoadsItsSavedCopy() throws Exception {
        AudioService audioService = Host.serveAudioService(app);
        Audio561122 screen = (Audio561122) Host.openFromStartScreen(R.string.Audio561122_activity_title);
        // Nothing saved yet: the manager expands the list at open.
        assertEquals("[LOAD, EXPAND]", Host.managerActions(Host.runStartedServices(app, audioService), Audio561122_PlaylistManager.class));
        AudioItem stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        // Fetched before the click so its action view can be checked both while the expand runs
        // and after it.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The expanded action view shows Refresh's progress until the manager's EXPAND has run.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[EXPAND]", Host.managerActions(Host.runStartedServices(app, audioService), Audio561122_PlaylistManager.class));
        assertFalse(refresh.isActionViewExpanded());
        // Refresh replaced the list with new items rather than keeping the first ones.
        assertNotSame(stream, ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2));
        // There is still no row at position 3, so Refresh did not add to the list.
        assertNull(Host.row(screen, 3));
        // The manager reports the refreshed list as saved.
        assertEquals(PlaylistStatus.SAVED, Audio561122_PlaylistManager.readStatus(screen));

        Activity again = Host.openFromStartScreen(R.string.Audio561122_activity_title);
        // Each open instance saves the loaded list again.
        assertEquals("[LOAD, SAVE, SAVE]", Host.managerActions(Host.runStartedServices(app, audioService), Audio561122_PlaylistManager.class));
        assertEquals("Live stream", text(Host.row(again, 2), android.R.id.text1));
    }
}
