/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Load reads a playlist through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and publishes an accepted
 * one as the static currentPlaylist. Expand builds a fuller playlist from resource string arrays,
 * reusing currentPlaylist's metadata, and can then save it. Each status change is mirrored into
 * shared preferences so other components can query it through the static status helpers. Cancel is
 * applied on the main thread in onStartCommand, and onHandleIntent checks it after the work
 * returns.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist actions.
 * Broadcasts this Intents:
 *  PlaylistManager.broadcast.PLAYLIST_LOADED is broadcast when building a Playlist from a file or
 *      load a cached playlist
 *  PlaylistManager.broadcast.PLAYLIST_EXPANDED is broadcast when an empty Playlist has been populated
 *      with items
 */
public class Audio566491_PlaylistManager extends IntentService {
    /**
     * Shared by all instances of the service. handlePlaylist sets it after a load or expand, and
     * the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus. Error and not-loaded broadcasts send its name, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Only the cancel action sets this, and nothing here resets it, so later expand intents
     * handled by the same instance stop at the cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate. Every broadcast method depends on it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio566491_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio566491_PlaylistManager");
    }

    /**
     * Called by handlePlaylist just before it broadcasts, so receivers already see the new
     * playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still runs during a save because savePlaylist replaces it. The SAVING test
        // keeps a save in progress from being marked cancelled.
        if (status!=PlaylistStatus.SAVING &&
            playlistLoader != null && (playlistLoader.isPending() || (playlistLoader.isRunning() ))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * We need to handle the CANCEL action here, rather than in onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancel can take
        // effect while the worker is still busy with an earlier intent. The cancel intent is still
        // queued and later reaches the empty branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // Once stopped, onDestroy runs and repeats the cancellation for any loader or expander
            // still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle PlaylistLoader actions
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (1000*60*60*24 = 86,400,000 ms). createLoadIntent sends 0,
                // which turns off the age test in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((filename == null)  || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename is left out of the broadcast by broadcastError, so receivers
                    // get only the status.
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, so a result that
                    // finishes after a cancel is discarded instead of published. This takes
                    // priority even when a playlist was loaded.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        handlePlaylist(playlist, filename);
                    } else {
                        // Reached when the playlist was stale, not found or failed. The status set
                        // in loadPlaylist goes out as EXTRA_STATUS, so receivers can tell which.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works from the current playlist, so a load must already have succeeded
                // or setCurrentPlaylist must have been called.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array ids are required. The default 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. If the flag is set, savePlaylist then
                    // rejects the null name and reports ERROR_SAVING after EXPANDED.
                    final boolean save = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander is created for each request, and the current
                            // playlist's description, author, category and image are copied into
                            // it below.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.image = playlist.image;
                                // addTracks receives the four arrays in the order files, titles,
                                // descriptions, types, and build() returns the expanded playlist.
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks is detected here. It wins over any
                    // playlist that was built.
                    if (playlistExpander != null && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before handlePlaylist replaces currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Passing a null filename makes handlePlaylist send PLAYLIST_EXPANDED
                        // instead of PLAYLIST_LOADED.
                        handlePlaylist(expandedPlaylist, null);
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. A null playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {   // Cancel is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the loaded playlist, or null. On each path it sets the status: FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. On a cancel without failure it leaves LOADING, which
     * onHandleIntent replaces with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = now - playlistLoader.timestamp;
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the result is STALE. A timestamp in the
                    // future gives a negative age, which is also STALE. A maxAge of 0 or less
                    // skips the test.
                    if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the LOADED broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    playlist = null;
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException eNoFile) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared by load and expand. It publishes the playlist as current, then broadcasts its id,
     * plus the filename for a load.
     */
    private void handlePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent playlistIntent = new Intent();
            // A filename is given after loading; none after expanding
            playlistIntent.setAction(filename != null ? BROADCAST_PLAYLIST_LOADED : BROADCAST_PLAYLIST_EXPANDED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio566491_PlaylistManager.setCurrentPlaylist(playlist);
            if (filename != null) {
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
            }
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistIntent);
        }
    }

    /**
     * EXTRA_STATUS carries STALE, NOT_FOUND or ERROR_LOADING, telling receivers why nothing was
     * loaded.
     */
    private void broadcastNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * Success returns early after the SAVED broadcast. A null or empty argument and an IOException
     * both fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field onDestroy inspects. The SAVING status set just above keeps
            // onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the preference, so in-process broadcasts and other components see
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStatus call right after this one already
                // reads the new status.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the field, so any component with a context can call it.
     * Returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True only while an expand is recorded as in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Covers both states in which currentPlaylist may be about to change.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Covers both states in which the expand and save actions may write the playlist file.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit load intent for this service. Because max age is 0, loads started through
     * it are never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio566491_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 1000*60*60*24 is one day; 0 forces load regardless of age
        return intent;
    }

    /**
     * EXTRA_STATUS is always sent. The filename and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Exposes the prefix shared by the private ACTION_ constants below.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    // Constants to disambiguate context in Intent requests
    private static final String ACTION_PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Extras use this prefix, which differs from the action and broadcast prefixes.
     */
    private static final String NOTIFICATION_PREFIX = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.";
    private static final String EXTRA_FILENAME = NOTIFICATION_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = NOTIFICATION_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = NOTIFICATION_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = NOTIFICATION_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = NOTIFICATION_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = NOTIFICATION_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = NOTIFICATION_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Private, so within this code only createLoadIntent sets it. Otherwise onHandleIntent's
     * one-day default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = NOTIFICATION_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = NOTIFICATION_PREFIX + "extra.PLAYLIST_ID";
    private static final String BROADCAST_PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.";
    // This is the broadcast after loading a playlist or the filename is stale or not found
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    // This is the broadcast after loading a playlist
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    // This is the broadcast after saving a playlist
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    // This is the broadcast after expanding a playlist
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent for load, expand and save failures and cancels. Receivers tell them apart by
     * EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The preferences file that setStatus writes and getStatus reads.
     */
    private static final String PREFS_FILENAME = "com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
}
