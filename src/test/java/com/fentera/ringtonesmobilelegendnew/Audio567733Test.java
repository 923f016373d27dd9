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
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test starts from a screen opened through the start screen, with its started services
 * already run.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio567733Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio567733 activity;

    /** Serves the bound AudioService as the host does; the start screen's row opens the screen. */
    @Before
    public void launch() throws Exception {
        audioService = Host.serveAudioService(app);
        activity = (Audio567733) Host.openFromStartScreen(R.string.Audio567733_activity_title);
        // Runs the services started while opening, so their work is done before a test begins.
        Host.runStartedServices(app, audioService);
    }

    /** Chooses Track info in the row's context menu and returns the info dialog once it shows. */
    private Dialog trackInfo(int position) throws Exception {
        activity.onContextItemSelected(Host.contextItem(activity, position, 6));
        Dialog info = null;
        // Polls at most 500 times, 10 ms apart, so about five seconds; returns null or a hidden
        // dialog if it never shows.
        for (int i = 0; i < 500 && (info == null || !info.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            info = shadowOf(activity).getDialogById(2);
        }
        return info;
    }

    private String text(Dialog dialog, int id) {
        // A hidden view gives null, so assertNull checks that a field is not shown.
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensFromTheStartScreenPlaysATappedTrackAndShowsItsInfo() throws Exception {
        Host.row(activity, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // The playing row is marked as activated.
        assertTrue(Host.row(activity, 1).isActivated());

        Host.tagAsset(app, "audio/Audio567733_tone1.wav", "Band");
        Dialog info = trackInfo(0);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        // The asset carries no album tag, so the album field stays hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals("A 440 Hz tone", text(info, R.id.description_text));
    }

    /** Unlike Audio554705, whose dialog then shows the row's own texts, this ends in the screen's own toast. */
    @Test
    public void trackInfoOfATrackThatCannotBeOpenedEndsInAToast() {
        // No asset matches this uri, so reading the track fails.
        Host.item(activity, 0).uri = "missing.wav";
        activity.onContextItemSelected(Host.contextItem(activity, 0, 6));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast uses this screen's own string rather than a shared one.
        assertEquals(activity.getString(R.string.error_getting_track_info_for_local_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    /** Unlike Audio554705, a live stream whose status could not be read is asked again the next time. */
    @Test
    public void aStreamStatusThatCouldNotBeReadIsAskedForAgain() throws Exception {
        int port;
        // Binding port 0 picks a free port; once the socket is closed nothing listens there, so
        // the first status read fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Host.item(activity, 2).uri = "http://127.0.0.1:" + port + "/";
        Dialog info = trackInfo(2);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when it creates it, so the next one is a new one.
        activity.removeDialog(2);

        // The same port now answers, so the second read must reach the server; the status text
        // then starts with the online string.
        StreamStatusServer server = new StreamStatusServer(port);
        server.start();
        try {
            info = trackInfo(2);
        }
        finally {
            server.stop();
        }
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    }

    /** Unlike its siblings, it blinks the current time while playing, and holds it still while paused. */
    @Test
    public void theCurrentTimeBlinksWhilePlaying() throws Exception {
        Host.row(activity, 0).performClick();
        Host.runStartedServices(app, audioService);
        // Blinking needs the services to have started playback first.
        assertTrue(blinks(activity));
        activity.findViewById(R.id.pause).performClick();
        Host.runStartedServices(app, audioService);
        // Once the pause has run through the services, the time stays still.
        assertFalse(blinks(activity));
    }

    /**
     * The live stream makes the list one that its manager builds: the options menu's Refresh builds
     * and saves it again while the Refresh item shows its progress, and a new instance loads the saved
     * copy; unlike Audio554705's, it then holds the paused track's time still.
     */
    @Test
    public void refreshBuildsTheListAgainAndANewInstanceLoadsItsSavedCopy() throws Exception {
        AudioItem stream = Host.item(activity, 2);
        assertEquals("Live stream", stream.title);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Only the first intent the services ran is checked; its action is the manager's prefix
        // followed by "action.EXPAND".
        assertEquals(Audio567733_PlaylistManager.getActionPrefix() + "action.EXPAND",
                Host.runStartedServices(app, audioService).get(0).getAction());
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(stream, Host.item(activity, 2));
        assertEquals(PlaylistStatus.SAVED, Audio567733_PlaylistManager.getStatus(activity));

        Host.row(activity, 0).performClick();
        // Play and pause are queued together and run in one pass, so the track ends up paused.
        activity.findViewById(R.id.pause).performClick();
        Host.runStartedServices(app, audioService);
        // The first instance stays open while a second one is opened.
        Activity again = Host.openFromStartScreen(R.string.Audio567733_activity_title);
        assertEquals(Audio567733_PlaylistManager.getActionPrefix() + "action.LOAD",
                Host.runStartedServices(app, audioService).get(0).getAction());
        assertEquals("Live stream", ((TextView) Host.row(again, 2).findViewById(android.R.id.text1)).getText().toString());
        // The new instance shows the paused track's time without blinking.
        assertFalse(blinks(again));
    }

    /**
     * Advances the main looper by 500 ms four times, two seconds in all, and reports whether the
     * visibility ever differed from its first value; a view that stays the same gives false.
     */
    private boolean blinks(Activity screen) {
        View time = screen.findViewById(R.id.time_current);
        int first = time.getVisibility();
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            changed |= time.getVisibility() != first;
        }
        return changed;
    }
}
