/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from an action string built on a shared prefix. Each job records its progress
 * through setStatus, which also writes it to private SharedPreferences so the static getStatus,
 * isLoading, isExpanding and isSaving queries can read it from any context. Results go out as
 * local broadcasts carrying the filename, the playlist id or the status name. A loaded or expanded
 * playlist is kept in a static field, and EXPAND and SAVE work on whatever that field holds, so a
 * load or setCurrentPlaylist has to come first. A CANCEL intent is acted on in onStartCommand, on
 * the main thread, by flagging the loader or expander the worker is using.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio561183_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and not reset in this class, so while this service instance lives,
     * later loads end as CANCELLED_LOADING and later expands as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance; successful loads and expands replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager is obtained only here, so every broadcast in this class depends on
        // onCreate having run first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            // Only a loader that is running or pending is touched, and it is cancelled by setting
            // its state field directly.
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread, ahead of the worker queue, so it can
            // reach a job already running; the intent still goes to super and so also reaches
            // onHandleIntent, which does nothing with it.
            if ((Audio561183_PlaylistManager.actionPrefix + "action.CANCEL").equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((Audio561183_PlaylistManager.actionPrefix + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio561183_PlaylistManager.filename);
                // The default maximum age is one day, but createLoadIntent always passes 0, which
                // turns the age check in loadPlaylist off.
                long maxAgeMillis = intent.getLongExtra(Audio561183_PlaylistManager.maxAgeMillis,
                    DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the job as ERROR_LOADING; broadcastError leaves
                // the filename extra out when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel that arrives during
                // the load wins even when a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (pl != null)
                {
                    if (pl != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio561183_PlaylistManager.actionPrefix +
                            "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist get the new one.
                        currentPlaylist = pl;
                        broadcast.putExtra(Audio561183_PlaylistManager.filename, filename);
                        broadcast.putExtra(Audio561183_PlaylistManager.playlistId, pl.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }

                // Reached when loadPlaylist returned null without a cancel; the status name tells
                // receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(Audio561183_PlaylistManager.actionPrefix +
                    "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio561183_PlaylistManager.statusExtra, status.name());
                broadcast.putExtra(Audio561183_PlaylistManager.filename, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            else if ((Audio561183_PlaylistManager.actionPrefix + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist pl = currentPlaylist;
                if (pl == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = pl.id;

                Playlist expanded = null;

                // Missing resource ids default to 0, and each id must name an existing
                // string-array resource, because Resources.getStringArray throws
                // Resources.NotFoundException otherwise.
                final int filesResId = intent.getIntExtra(Audio561183_PlaylistManager.filesResId, 0);
                final int titlesResId = intent.getIntExtra(Audio561183_PlaylistManager.titlesResId,
                    0);
                final int descriptionsResId = intent.getIntExtra(
                    Audio561183_PlaylistManager.descriptionsResId, 0);
                final int trackTypesResId = intent.getIntExtra(
                    Audio561183_PlaylistManager.trackTypesResId, 0);
                String filename = intent.getStringExtra(Audio561183_PlaylistManager.filename);
                // True only when the flag is set and the filename is not the empty string; a
                // missing filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(Audio561183_PlaylistManager.saveAfterExpanding, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The expander takes the id and name from the current playlist, and the
                        // author, category, description and image are copied over before build so
                        // the expanded playlist keeps them.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.author = pl.author;
                            expander.category = pl.category;
                            expander.description = pl.description;
                            expander.image = pl.image;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives while the tracks are being built is caught here, after
                // build returns.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null)
                    {
                        Intent intentExpand = new Intent();
                        intentExpand.setAction(Audio561183_PlaylistManager.actionPrefix +
                            "broadcast.PLAYLIST_EXPANDED");
                        intentExpand.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist means a later SAVE writes the expanded
                        // version.
                        currentPlaylist = expanded;
                        intentExpand.putExtra(Audio561183_PlaylistManager.playlistId,
                            expanded.id);
                        broadcastManager.sendBroadcast(intentExpand);
                    }

                    // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((Audio561183_PlaylistManager.actionPrefix + "action.SAVE").equals(action))
            {
                // With no current playlist, savePlaylist ends the job as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(Audio561183_PlaylistManager.filename);
                savePlaylist(pl, filename);
            }
            else if ((Audio561183_PlaylistManager.actionPrefix + "action.CANCEL").equals(action))
            {
                // Stop action happens in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and passed the age
     * check; otherwise returns null with the status saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started. With a one-day limit of 86,400,000 ms and a stored timestamp 90,000,000
                // ms earlier, the age is 90,000,000, which is over the limit, so the status
                // becomes STALE; a timestamp later than loadTime gives a negative age and is also
                // STALE.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);

                // The loaded data is only used if the load was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = loadTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is caught before IOException because it is a subclass and
                // would otherwise be taken by the broader handler.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * On success, sets SAVED, broadcasts PLAYLIST_SAVED and returns; rejected input or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if (pl != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Assigns the shared loader field, which onDestroy reads; while the status is SAVING,
            // onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(Audio561183_PlaylistManager.actionPrefix +
                    "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio561183_PlaylistManager.filename, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus stat)
    {
        status = stat;

        SharedPreferences prefs =
            getSharedPreferences(Audio561183_PlaylistManager.preferences,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(Audio561183_PlaylistManager.statusPreference, stat.name());
                ed.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status is stored; valueOf throws IllegalArgumentException for
     * a string that is not a constant name, but setStatus only ever stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            c.getSharedPreferences(Audio561183_PlaylistManager.preferences,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio561183_PlaylistManager.statusPreference))
        {
            stat = PlaylistStatus.valueOf(prefs.getString(Audio561183_PlaylistManager.statusPreference,
                PlaylistStatus.UNKNOWN.name()));
        }

        return stat;
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus stat = getStatus(c);
        // EXPANDING counts as loading here, and isSaving also counts it as saving.
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c)
    {
        PlaylistStatus stat = getStatus(c);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 disables the freshness check, so any stored playlist that loads without
     * failure is accepted.
     */
    static Intent createLoadIntent(Context c, String filename)
    {
        Intent load = new Intent(Audio561183_PlaylistManager.actionPrefix + "action.LOAD", null, c,
            Audio561183_PlaylistManager.class);
        load.putExtra(Audio561183_PlaylistManager.filename, filename);
        load.putExtra(Audio561183_PlaylistManager.maxAgeMillis, 0L);
        return load;
    }

    /**
     * The status name is always included; the filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio561183_PlaylistManager.actionPrefix +
            "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio561183_PlaylistManager.statusExtra, status.name());
        if (filename != null)
            broadcast.putExtra(Audio561183_PlaylistManager.filename, filename);
        if (playlistId != null)
            broadcast.putExtra(Audio561183_PlaylistManager.playlistId, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the same text as actionPrefix, so callers can build the action and broadcast names
     * used here.
     */
    public static String getActionPrefix()
    {
        return "com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.";
    }

    /**
     * Requests use this prefix with "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", and results use it with the "broadcast." names.
     */
    private static final String actionPrefix = "com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the status under the STATUS key.
     */
    private static final String preferences = "com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager";
    private static final String statusPreference = "STATUS";
    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String statusExtra = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS";
    private static final String filename = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME";
    private static final String maxAgeMillis = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String playlistId = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID";
    private static final String filesResId = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID";
    private static final String titlesResId = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID";
    private static final String descriptionsResId = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String trackTypesResId = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String saveAfterExpanding = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public Audio561183_PlaylistManager()
    {
        super("Audio561183_PlaylistManager");
    }
}
