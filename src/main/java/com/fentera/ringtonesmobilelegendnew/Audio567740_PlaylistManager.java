/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the status name, filename or playlist id.
 * A cancel intent is handled in onStartCommand on the main thread before it is queued: it sets the
 * cancelled flag and cancels the live loader or expander, and onHandleIntent checks these after
 * its work returns. The static playlist field holds the most recently loaded or expanded playlist;
 * expand reads it and save writes it out. Every status change goes through setStatus, which also
 * persists the status name in SharedPreferences so getStatus and the is... helpers can read it
 * from any context.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio567740_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast in this class
     * goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread but read in onDestroy on the main thread, hence volatile.
     * broadcastError and the not-loaded broadcast send its name, so callers set it before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The latest PlaylistLoader, replaced by each load and each save so a cancel or onDestroy on
     * the main thread can reach whichever one is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared here, so later load and expand requests
     * handled by the same instance report themselves as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a service instance, which stops between batches of work; expand and
     * save requests and getCurrentPlaylist callers all read it.
     */
    private static Playlist playlist;

    public Audio567740_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio567740_PlaylistManager");
    }

    /**
     * sets the current in-memory playlist
     *
     * @param playlist the playlist to be used
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio567740_PlaylistManager.playlist = playlist;
    }

    /**
     * gets the current in-memory playlist
     *
     * @return the most recent playlist we've loaded or expanded
     */
    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running; a pending or running load is cancelled by
        // setting its state directly, and the expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request that
        // is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent and returns the IntentService start mode;
        // cancel intents are queued too but do nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after loading and wins over a result, so a playlist
                    // loaded while cancelled is dropped and the static playlist kept, although
                    // loadPlaylist has already passed it to AudioService.onPlaylistLoaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent filterIntent = new Intent();
                        filterIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        filterIntent.putExtra(EXTRA_STATUS, status.name());
                        filterIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(filterIntent);
                    } else {
                        if (newPlaylist != null) {
                            Intent filterIntent = new Intent();
                            filterIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                            filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful load; receivers
                            // get its id and can read it via getCurrentPlaylist.
                            playlist = newPlaylist;
                            filterIntent.putExtra(EXTRA_FILENAME, filename);
                            filterIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(filterIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;

                // Expansion works on the current static playlist; with none, ERROR_EXPANDING is
                // broadcast with no filename or id.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // Each id defaults to 0, which is not a valid resource id, so callers must
                    // supply all four string-array ids or getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String selectedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a non-empty filename; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(selectedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so a cancel from the main thread
                            // can reach it during addTracks and build. The id and name go to the
                            // constructor; the other metadata is copied from the current playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] desc = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.image = currentPlaylist.image;
                                newPlaylist = expander.addTracks(files, titles, desc, types).build();
                            }
                        }
                    }
                    // Cancellation is checked after build and wins over a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // On success the order is: persist EXPANDED, notify AudioService, replace
                        // the static playlist, broadcast the id, then save if requested, so status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = newPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        if (save) {
                            savePlaylist(newPlaylist, selectedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The id was read before expanding, so receivers learn which playlist
                        // failed.
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; a null playlist or empty filename gives an
                // ERROR_SAVING broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check; every other path
     * returns null and leaves the reason in status. For example, with a one-day limit of 86400000
     * ms and a file timestamp two days old, age is 172800000, which exceeds the limit, so the
     * status becomes STALE and null is returned. A limit of 0 or less disables the check, and a
     * timestamp in the future (negative age) also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;

        if (loader != null) {
            try {
                // now is taken before load, so the time spent reading does not count towards the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that did not fail sets no status, which stays LOADING; the
                // caller detects it through isCancelled.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Validates the input, then saves through a new loader that wraps the playlist. That loader
     * replaces the loader field, and onDestroy leaves it running while status is SAVING. Success
     * broadcasts the filename; an IOException gives an ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if ((currentPlaylist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then persists the enum name under "STATUS" in private mode; commit writes
     * synchronously on the calling thread before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has written the key; the stored value is always an enum name
     * written by setStatus, which valueOf parses back.
     */
    static PlaylistStatus getStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = w.getSharedPreferences(PREFS_NAME, 0);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * determines if this class is in the process of expanding a playlist
     *
     * @param w the current context, for reading state via Shared Preferences
     * @return true if we are currently expanding, false if not
     */
    static boolean isExpanding(ContextWrapper w) {
        // The answer is the last persisted status, which keeps its value until the next setStatus
        // call.
        return (getStatus(w) == PlaylistStatus.EXPANDING);
    }

    /**
     * determines if this class is in the process of loading or expanding a playlist
     *
     * @param w the current context, for reading state via Shared Preferences
     * @return true if we are currently loading or expanding, false if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * determines if this class is in the process of saving or expanding a playlist
     *
     * @param w the current context, for reading state via Shared Preferences
     * @return true if we are currently saving or expanding, false if not
     */
    static boolean isSavingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 makes loadPlaylist skip the age check, so a file loaded through this
        // intent is never treated as stale.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio567740_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status name, so callers set the status first; a null filename or id is
     * left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * SharedPreferences file shared by setStatus and getStatus.
     */
    private final static String PREFS_NAME = "com.fentera.ringtonesmobilelegendnew.Audio567740.PlaylistManager";
    private final static String ACTION_PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio567740.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a different prefix from the action names; senders and receivers must use
     * these constants.
     */
    public final static String EXTRA_FILENAME = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_STATUS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions are built on the same prefix as the request actions.
     */
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Exposes the prefix from which every request and broadcast action name is built.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
