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

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test starts from a screen opened through the start screen, with the services it started
 * already run.
 */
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
        // Runs the services started while opening, so their work is done before a test begins.
        Host.runStartedServices(app, audioService);
    }

    private String text(TextView view) {
        return view.getText().toString();
    }

    /** Track info from the row's context menu, once the screen has read the track. */
    private Dialog trackInfo(int position) throws Exception {
        activity.onContextItemSelected(Host.contextItem(activity, position, 6));
        // Blocks up to ten seconds for the background read; a timeout throws instead of returning
        // a dialog that was never filled.
        activity.metadataTask.get(10, TimeUnit.SECONDS);
        // Idles the main looper so that work posted once the read finishes runs before the dialog
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getDialogById(2);
    }

    /** Runs the started services; returns the actions that reached the screen's manager. */
    private String managerActions() throws Exception {
        // Keeps only the actions aimed at Audio566453_PlaylistManager, in the order they ran, for
        // example "[EXPAND]".
        return Host.managerActions(Host.runStartedServices(app, audioService), Audio566453_PlaylistManager.class);
    }

    @Test
    public void opensFromTheStartScreenPlaysATappedTrackAndShowsItsInfo() throws Exception {
        Host.row(activity, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text((TextView) activity.findViewById(R.id.track_title)));
        assertEquals("0:05", text((TextView) activity.findViewById(R.id.time_total)));

        // Track info: the asset's tags, read through the screen's own track-info callback (Audio566453TrackInfoCallback).
        Host.tagAsset(app, "audio/Audio566453_tone1.wav", "Band");
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", text((TextView) info.findViewById(R.id.title_text)));
        assertEquals("Band", text((TextView) info.findViewById(R.id.artist_text)));
        assertEquals("A 440 Hz tone", text((TextView) info.findViewById(R.id.description_text)));
    }

    /** Unlike Audio554705 (the row's own texts in the dialog), an asset that cannot be opened gives a toast. */
    @Test
    public void anAssetThatCannotBeOpenedIsReportedByAToast() {
        AudioItem item = Host.item(activity, 1);
        // No asset matches this uri, so opening the track fails.
        item.uri = "missing.wav";
        activity.onContextItemSelected(Host.contextItem(activity, 1, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_find_the_track), ShadowToast.getTextOfLatestToast());
        // The failure must leave neither dialog 2 nor dialog 3 behind.
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /**
     * The live stream makes the list expandable: Refresh expands it again through the screen's
     * manager, which saves it, while the Refresh item shows its progress. Back on the screen,
     * onRestart finds the list SAVED and loads the saved copy.
     */
    @Test
    public void refreshExpandsTheListAgainAndARestartLoadsItsSavedCopy() throws Exception {
        AudioItem stream = Host.item(activity, 2);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The Refresh item stays expanded until the manager's work has run, and collapses after
        // it.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[EXPAND]", managerActions());
        assertFalse(refresh.isActionViewExpanded());
        // Expanding again builds new items rather than changing the old ones in place.
        assertNotSame(stream, Host.item(activity, 2));
        assertEquals(PlaylistStatus.SAVED, Audio566453_PlaylistManager.readStatus(activity));

        stream = Host.item(activity, 2);
        activity.onStop();
        activity.onRestart();
        activity.onStart();
        // Saved on stop, loaded on restart, and each loaded list is saved again.
        assertEquals("[SAVE, LOAD, SAVE]", managerActions());
        assertNotSame(stream, Host.item(activity, 2));
        assertEquals("Live stream", Host.item(activity, 2).title);
    }

    /**
     * Unlike Audio554705, a stream whose status page cannot be read is not remembered: its info
     * shows without the status, and the next Track info asks the server again.
     */
    @Test
    public void aStreamsUnreadStatusPageIsAskedForAgain() throws Exception {
        int port;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the first read of the status page fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Host.item(activity, 2).uri = "http://127.0.0.1:" + port + "/";
        Dialog info = trackInfo(2);
        assertEquals("Live stream", text((TextView) info.findViewById(R.id.title_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Robolectric prepares a dialog only when it creates it; a removed one is created again.
        activity.removeDialog(2);
        // The same port now answers, so the second Track info must reach the server instead of
        // reusing the failed result.
        StreamStatusServer server = new StreamStatusServer(port);
        server.songTitle = "Intro";
        server.start();
        try {
            info = trackInfo(2);
        }
        finally {
            server.stop();
        }
        // The title text joins the stream's title, a blank line and the song title with the
        // platform's line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Intro", text((TextView) info.findViewById(R.id.title_text)));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
