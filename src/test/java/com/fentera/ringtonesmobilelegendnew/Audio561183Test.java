package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio561183Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio561183 activity;

    /** Serves the bound AudioService as the host does; the start screen's row opens the screen. */
    @Before
    public void launch() throws Exception {
        // The service is served before the screen opens so that the screen binds to it.
        audioService = Host.serveAudioService(app);
        activity = (Audio561183) Host.openFromStartScreen(R.string.Audio561183_activity_title);
        // Running the started services lets the manager build the list, so every test starts with
        // three rows.
        Host.runStartedServices(app, audioService);
    }

    /** Track info from the row's context menu. */
    private void trackInfo(int position) {
        // Context item 6 is Track info; this only starts the read and does not wait for it.
        activity.onContextItemSelected(Host.contextItem(activity, position, 6));
    }

    private void awaitTrackInfo() throws Exception {
        // The wait comes before idling, so the posted result is on the main looper when it runs.
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromTheStartScreenPlaysATappedTrackAndShowsItsInfo() throws Exception {
        Host.row(activity, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // The row that was played is marked activated.
        assertTrue(Host.row(activity, 1).isActivated());

        // The asset is tagged before the request, because the tags are read when the task runs.
        Host.tagAsset(app, "audio/Audio561183_tone1.wav", "Band");
        trackInfo(0);
        awaitTrackInfo();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /**
     * A rotation while an asset's info is read restores the progress dialog, which reads it again
     * before the new instance has its list back from the manager: without the list's folder the
     * asset is not found, which ends in the toast.
     */
    @Test
    public void aRotationWhileAnAssetsInfoIsReadDoesNotCrash() throws Exception {
        // The read is not awaited, so it is still pending when the state is saved, and the
        // progress dialog is saved with it.
        trackInfo(0);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        // setup(state) runs the lifecycle with the saved bundle, as a rotation would; no services
        // run afterwards, so the new instance has no list yet.
        Audio561183 again = Robolectric.buildActivity(Audio561183.class, activity.getIntent()).setup(state).get();
        // Android creates and prepares the restored dialog again; Robolectric keeps no managed
        // dialogs, so it is shown as the restore would.
        again.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The missing list ends in this toast rather than an exception.
        assertEquals(again.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Unlike Audio554705, whose dialog then shows the row's own texts, a track that cannot be opened
     * ends in a toast.
     */
    @Test
    public void trackInfoOfATrackThatCannotBeOpenedEndsInAToast() throws Exception {
        // A uri that matches no asset, so opening the track fails.
        Host.item(activity, 0).uri = "missing.wav";
        trackInfo(0);
        // No task wait here; idling the main looper alone brings the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Neither the progress dialog (3) nor the info dialog (2) is left behind.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    /** Unlike Audio554705, a live stream whose status could not be read is asked again the next time. */
    @Test
    public void aStreamStatusThatCouldNotBeReadIsAskedForAgain() throws Exception {
        int closedPort;
        // Port 0 picks a free port; once the socket closes at the end of the block, nothing
        // listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Host.item(activity, 2).uri = "http://127.0.0.1:" + closedPort + "/";
        trackInfo(2);
        awaitTrackInfo();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertEquals("Live stream", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info.dismiss();
        // After a failed status read, a second request must start a read again instead of reusing
        // the result.
        trackInfo(2);
        assertNotNull(activity.trackInfoTask);
        awaitTrackInfo();
    }

    /**
     * The options menu's Refresh expands the list again through the screen's manager, which saves
     * it; the Refresh item shows its progress meanwhile. A new instance loads the saved list.
     */
    @Test
    public void refreshExpandsTheListAgainAndANewInstanceLoadsItsSavedCopy() throws Exception {
        AudioItem stream = Host.item(activity, 2);
        assertEquals("Live stream", stream.title);
        // The Refresh item is fetched before the click so that its action view can be checked
        // before and after.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[EXPAND]", Host.managerActions(Host.runStartedServices(app, audioService), Audio561183_PlaylistManager.class));
        assertFalse(refresh.isActionViewExpanded());
        // Expanding builds new item objects, so the old reference differs even though the row is
        // the same stream.
        assertNotSame(stream, Host.item(activity, 2));
        // The expand keeps the list at three rows.
        assertNull(Host.row(activity, 3));
        assertEquals(PlaylistStatus.SAVED, Audio561183_PlaylistManager.getStatus(activity));

        // The first instance is not finished, so its save also shows in the actions below.
        Activity again = Host.openFromStartScreen(R.string.Audio561183_activity_title);
        // Each open instance saves the loaded list again.
        assertEquals("[LOAD, SAVE, SAVE]", Host.managerActions(Host.runStartedServices(app, audioService), Audio561183_PlaylistManager.class));
        assertEquals("Live stream", ((TextView) Host.row(again, 2).findViewById(android.R.id.text1)).getText().toString());
    }
}
