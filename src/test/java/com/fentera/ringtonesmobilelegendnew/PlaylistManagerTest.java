/*
 * Drives Audio554705_PlaylistManager, an IntentService, one request at a time and checks the local
 * broadcasts it sends and the status it reports. listen() registers a receiver for the five
 * broadcast actions before each test; run() clears the captured list, handles one intent on a
 * newly created service, idles the main looper so queued broadcasts arrive, and turns each
 * broadcast into its action suffix plus the STATUS extra, such as "PLAYLIST_NOT_LOADED STALE". The
 * first test moves one JSON file in the app's files folder through expand, save, fresh load,
 * stale, corrupt and missing, so its steps depend on running in that order. The current playlist
 * is static state on the manager, which both tests set or clear before each request.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Requests are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio554705.PlaylistManager.";
    /**
     * Extra keys use their own prefix, without the Audio554705 part.
     */
    private static final String EXTRA = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent only matches if all its categories are in the filter, so adding DEFAULT lets
        // broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one request on a new manager and returns the broadcasts it sent. */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        // handleIntent calls onHandleIntent on the test thread, so the request has finished before
        // the looper is idled.
        Robolectric.buildIntentService(Audio554705_PlaylistManager.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper Handler, so nothing reaches the
        // receiver until the paused looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Strips both prefixes and appends the status after a space when there is one, e.g.
            // action PREFIX + "broadcast.ERROR" with STATUS ERROR_SAVING gives "ERROR
            // ERROR_SAVING".
            actions.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return actions;
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio554705_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Audio554705_playlist.json");
        // maxAge goes into MAX_AGE_MILLISECS; below, a file aged two days against a limit of
        // 86400000 ms (one day) gives STALE.
        return intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsSavesAndLoadsTheScreensPlaylist() throws Exception {
        assertTrue(Playlist.isExpandable(app, R.array.Audio554705_track_types, R.array.Audio554705_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio554705/playlist_997695_495624_554705";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        // Expanding starts from this current playlist; its id is what the later load is expected
        // to bring back.
        Audio554705_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio554705_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio554705_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio554705_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio554705_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio554705_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Audio554705_playlist.json");
        // With this flag one request is expected to produce two broadcasts, EXPANDED then SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand).toString());
        assertEquals(PlaylistStatus.SAVED, Audio554705_PlaylistManager.getStatus(app));
        assertEquals(3, Audio554705_PlaylistManager.getCurrentPlaylist().size());

        // Cleared so the following load has to fill the current playlist from the file itself.
        Audio554705_PlaylistManager.setCurrentPlaylist(null);
        // The file was just written, far less than 60000 ms ago, so it counts as FRESH.
        assertEquals("[PLAYLIST_LOADED]", run(load(60000L)).toString());
        assertEquals(PlaylistStatus.FRESH, Audio554705_PlaylistManager.getStatus(app));
        Playlist loaded = Audio554705_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio554705/playlist_997695_495624_554705", loaded.id);
        // Track index 2 is a live stream, and that type is expected to survive the JSON round
        // trip.
        assertTrue(loaded.getItem(2).source.isLiveStream());

        File file = new File(app.getFilesDir(), "Audio554705_playlist.json");
        // Back-dates the file by 2 × 86400000 ms, twice the one-day limit of the next load, which
        // then reports STALE instead of loading.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load(86400000L)).toString());
        // Text that is not a playlist makes loading fail, reported as ERROR_LOADING.
        Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(load(0L)).toString());
        // After a failed load the manager must no longer report itself busy.
        assertFalse(Audio554705_PlaylistManager.isLoadingOrExpanding(app));
        file.delete();
        // The same LOAD on a deleted file reports NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(load(86400000L)).toString());
    }

    @Test
    public void reportsErrorsAndCancellation() {
        Audio554705_PlaylistManager.setCurrentPlaylist(null);
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio554705_PlaylistManager.class);
        // With no current playlist and none of the resource extras, EXPAND is expected to fail
        // with ERROR_EXPANDING.
        assertEquals("[ERROR ERROR_EXPANDING]", run(expand).toString());

        // A playlist with no tracks, which SAVE is expected to reject with ERROR_SAVING, also left
        // as the manager's status.
        Audio554705_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio554705_PlaylistManager.class);
        assertEquals("[ERROR ERROR_SAVING]", run(save).toString());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio554705_PlaylistManager.getStatus(app));

        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio554705_PlaylistManager.class);
        Audio554705_PlaylistManager manager =
                Robolectric.buildIntentService(Audio554705_PlaylistManager.class, cancel).create().get();
        // CANCEL goes in through onStartCommand directly, and the LOAD below runs on the same
        // instance, so the cancel recorded there is expected to stop that load.
        manager.onStartCommand(cancel, 0, 1);
        // Cleared here so get(0) below is the first broadcast of the LOAD.
        broadcasts.clear();
        manager.onHandleIntent(load(0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio554705_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
