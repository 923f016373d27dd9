/*
 * Intent service that loads, expands and saves the playlist one request at a time on its worker
 * thread, reporting each outcome through local broadcasts. onHandleIntent dispatches on the LOAD,
 * EXPAND or SAVE action suffix. Results go into the static currentPlaylist, which EXPAND and SAVE
 * read, so a load or setCurrentPlaylist must come first. Each step records a PlaylistStatus both
 * in a field and in shared preferences, where the static helpers read it. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader and expander and stops the
 * service.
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

public class Audio554698_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; it is replaced on a successful LOAD or
     * EXPAND or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions are this prefix plus "action.X" and broadcasts this prefix plus "broadcast.X"; the
     * extra keys use their own fixed names, not this prefix.
     */
    public static String getActionPrefix() {
        return "com.fentera.ringtonesmobilelegendnew.Audio554698.PlaylistManager.";
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set it stays true for this instance, so LOAD and EXPAND intents still queued on it end
     * as cancelled.
     */
    private volatile boolean cancelled;

    public Audio554698_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio554698_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left to finish; only a pending or running load is marked
     * cancelled, along with a running or finished expander.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isFinished())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * CANCEL is acted on here because onStartCommand runs at once, while onHandleIntent would see
     * it only after the current job. The intent is still passed to super and queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
                // The age limit defaults to one day when the extra is missing; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load and wins over any result, including
                    // cancellation of an expander left over from an earlier EXPAND.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers can read it
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                Playlist prevPlaylist = currentPlaylist;
                final String prevPlaylistId;
                final boolean savePlaylist;
                final String fileName;
                // EXPAND builds on the current playlist; without one, the result is
                // ERROR_EXPANDING with no playlist id in the broadcast.
                if (prevPlaylist != null) {
                    prevPlaylistId = prevPlaylist.id;
                    // Each array id defaults to 0 when its extra is missing, so callers supply all
                    // four.
                    final int filesResId = intent.getIntExtra(
                            "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra(
                            "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent
                            .getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
                    // Saving needs the extra set and a non-empty name; a null name passes this
                    // check but then ends as ERROR_SAVING in savePlaylist.
                    savePlaylist = !"".equals(fileName)
                            && intent.getBooleanExtra(
                                "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point returns before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylist.id);
                        return;
                    } else if (prevPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(prevPlaylist.id,
                                    prevPlaylist.name);
                            if (this.expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The new playlist keeps the id and name from the constructor and
                                // copies these fields from the previous one.
                                expander.description = prevPlaylist.description;
                                expander.author = prevPlaylist.author;
                                expander.category = prevPlaylist.category;
                                expander.image = prevPlaylist.image;

                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    prevPlaylistId = null;
                    savePlaylist = false;
                    fileName = null;
                    playlist = null;
                }
                // A cancelled expander wins even when build returned a playlist.
                if (prevPlaylist != null && this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                } else if (playlist != null) {
                    // AudioService is told before the broadcast, and currentPlaylist is replaced
                    // by the expanded list. An optional save then moves the status on to SAVED or
                    // ERROR_SAVING and sends a second broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (savePlaylist) {
                        savePlaylist(playlist, fileName);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loads, was not cancelled and is fresh enough; every other
     * path returns null with the reason left in status. A cancelled but not failed load leaves
     * status at LOADING for the caller's cancel check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader is stored in the field so CANCEL and onDestroy can reach it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageMillis = now - loader.timestamp;
                    // Example: maxAgeMillis of one day (86,400,000) and a timestamp two days old
                    // give an age of 172,800,000, so the list is STALE. A timestamp in the future
                    // also counts as stale, and a limit of 0 or less skips the check.
                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name, and reports any IOException, as
     * ERROR_SAVING with an error broadcast; success returns early past that tail.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and sits in the field; while the status is SAVING,
            // onDestroy leaves it alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns; mode 0 is private to the app.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.fentera.ringtonesmobilelegendnew.Audio554698.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.fentera.ringtonesmobilelegendnew.Audio554698.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check, so a file that loads is never reported
     * STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio554698_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The current status name is always included so receivers can tell which step failed; the file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
