package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fentera.ringtonesmobilelegendnew.Playlist.PlaylistExpander;
import com.fentera.ringtonesmobilelegendnew.Playlist.PlaylistLoader;
import com.fentera.ringtonesmobilelegendnew.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists, handling one
 * queued request at a time.
 *
 * The outcome of each request is reported through a local broadcast and the
 * current status is kept in shared preferences so activities can query it.
 * Cancel requests are handled as soon as they arrive rather than being
 * queued.
 */
public class Audio566453_PlaylistManager extends IntentService
{
    // Constants

    /**
     * Action prefix constants.
     */
    private static final String PACKAGE_PREFIX = "com.fentera.ringtonesmobilelegendnew.";
    /**
     * The class prefix is part of both the action names and the preferences file name, so changing
     * it renames every action and broadcast and orphans any status saved under the old name.
     */
    private static final String CLASS_PREFIX = "Audio566453.";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + CLASS_PREFIX + "PlaylistManager.";

    /**
     * Available playlist preference constants.
     */
    public static final String PLAYLIST_STATUS_PREFS = PACKAGE_PREFIX + CLASS_PREFIX + "PlaylistManager";
    public static final String PLAYLIST_STATUS_KEY   = "STATUS";

    /**
     * Available playlist action constants.
     */
    private static final String ACTION_NAME_PREFIX = ACTION_PREFIX + "action.";
    /**
     * Extras use the package prefix without the class prefix, so an extra name differs from the
     * action names; senders must use these constants rather than building the names by hand.
     */
    private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
    public static final String ACTION_LOAD   = ACTION_NAME_PREFIX + "LOAD";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND       = ACTION_NAME_PREFIX + "EXPAND";
    public static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = ACTION_NAME_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_NAME_PREFIX + "CANCEL";

    /**
     * Available playlist broadcast action constants.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * This is the same string as the request extra prefix, so EXTRA_STATUS and EXTRA_FILENAME read
     * the same in requests and broadcasts.
     */
    private static final String BROADCAST_EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_STATUS      = BROADCAST_EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Available playlist loading constants.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // Member Variables
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and cancellation reaches the running loader or expander through
     * these fields.
     */
    private volatile PlaylistLoader   loader;
    private volatile PlaylistExpander expander;

    /**
     * Static, so the playlist outlives this service instance and can be read by other classes
     * after the service stops.
     */
    private static Playlist currentPlaylist;
    /**
     * Once set, this flag is never cleared, so every request still queued in this instance is
     * treated as cancelled.
     */
    private volatile boolean     cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Ctor.
     */
    public Audio566453_PlaylistManager()
    {
        super("Audio566453_PlaylistManager");
    }

    /**
     * Get and set the current loaded or loading playlist.
     * @param set_var: playlist to set.
     */
    static void setCurrentPlaylist(Playlist set_var)
    {
        currentPlaylist = set_var;
    }
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    /**
     * Get the local broadcast manager.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel the current expanding or loading operation, if any.
     */
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so stopping the service does not cancel a save in
        // progress.
        if ((status != PlaylistStatus.SAVING) &&
            (null != loader) &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = LoaderState.CANCELLED;
        }
        if ((null != expander) &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle cancel actions immediately, before they reach the intent queue.
     * @param intent: set intent.
     * @param flags: set flags.
     * @param startId: set start id.
     * @return: returns result of action.
     */
    @Override
    public int onStartCommand (Intent intent,
                               int    flags,
                               int    startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // This runs on the main thread before the request is queued, so a cancel can interrupt
            // the request being handled instead of waiting behind it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (null != loader) { loader.state = LoaderState.CANCELLED; }
                if (null != expander) { expander.cancel(); }
                stopSelf();
            }
        }
        // A cancel intent is still passed on to the queue, where onHandleIntent does nothing with
        // it.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Handle a queued load, expand or save request.  A successful load or
     * expand makes the resulting playlist the current playlist and
     * broadcasts its ID.  Otherwise an error is broadcast together with the
     * resulting status.
     * @param intent: type of playlist operation.
     */
    @Override
    protected void onHandleIntent(@SuppressWarnings("NullableProblems") Intent intent)
    {
        if (null != intent)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // The status is written first, so readStatus reports LOADING while the file is
                // being read.
                saveStatus(PlaylistStatus.LOADING);

                // Handle the FILENAME and MAX_AGE_MILLISECS extras
                String  filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra means a limit of one day; an extra of zero turns the age check
                // off.
                long expiryMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);
                if ((null != filename) && ! "".equals(filename))
                {
                    Playlist newPlaylist =
                            loadPlaylist(filename, expiryMillisecs);

                    // A cancelled load reports an error instead of a result.
                    if (cancelled ||
                        ((null != loader) && loader.isCancelled()) ||
                        ((null != expander) && expander.isCancelled()))
                    {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        // On error, the current status goes with the broadcast, so receivers can
                        // tell a cancel from a failure.
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (null != newPlaylist)
                        {
                            Playlist info = newPlaylist;
                            if (null != info)
                            {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes the current
                                // playlist.
                                setCurrentPlaylist(newPlaylist);
                                newIntent.putExtra(EXTRA_FILENAME,
                                                   filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                   info.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        }
                        else
                        {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here was set by loadPlaylist, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, and tells the receiver why no playlist
                            // came back.
                            newIntent.putExtra(EXTRA_STATUS,
                                               status.name());
                             newIntent.putExtra(EXTRA_FILENAME,
                                                filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // Expand the current playlist using the string array resources
            // given in the extras.
            else if (ACTION_EXPAND.equals(action))
            {
                saveStatus(PlaylistStatus.EXPANDING);

                // Handle the FILES_RES_ID, TITLES_RES_ID,
                // DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID and
                // SAVE_AFTER_EXPANDING extras.
                String filename = "";
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean needToSaveAfterExpanding = false;

                // The current playlist is read once, so a change by another thread during
                // expansion does not affect this request.
                Playlist expandingPlaylist = currentPlaylist;
                if (null != expandingPlaylist)
                {
                    String  expandingPlaylistId = expandingPlaylist.id;
                    filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID,
                                           filesResId);
                    titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                           titlesResId);
                    descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                           descriptionsResId);
                    trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                           trackTypesResId);
                    filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty file name. If the extra is missing the name is
                    // null, which is not "", so the flag may still be set; savePlaylist then
                    // reports ERROR_SAVING.
                    needToSaveAfterExpanding =
                        ! "".equals(filename) &&
                          intent.getBooleanExtra(
                                  EXTRA_SAVE_AFTER_EXPANDING,
                                  needToSaveAfterExpanding);

                    // Expand the current playlist unless the request was
                    // cancelled.
                    Playlist finalExpandedPlaylist = null;
                    if (cancelled)
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (null != expandingPlaylist)
                        {
                            Resources resources = getResources();
                            if (null != resources)
                            {
                                // Create the expander for the playlist.
                                expander =
                                    new PlaylistExpander(expandingPlaylist.id,
                                                         expandingPlaylist.name);

                                if (null != expander)
                                {
                                    // With an extra missing, its ID stays zero, and looking up
                                    // that resource throws instead of returning an empty array.
                                    String[] files =
                                        resources.getStringArray(filesResId);
                                    String[] titles =
                                        resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                    expander.category = expandingPlaylist.category;
                                    expander.description = expandingPlaylist.description;
                                    expander.author = expandingPlaylist.author;
                                    expander.image = expandingPlaylist.image;

                                    finalExpandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancel that arrives
                    // during expansion wins over the result it produced.
                    if ((null != expander) && expander.isCancelled())
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    }
                    else if (null != finalExpandedPlaylist)
                    {
                        saveStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know about the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(finalExpandedPlaylist);
                        if (finalExpandedPlaylist != null)
                        {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes the current
                            // playlist.
                            setCurrentPlaylist(finalExpandedPlaylist);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID,
                                               finalExpandedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        // Save the expanded playlist if requested.
                        if (needToSaveAfterExpanding)
                        {
                            // savePlaylist sets its own SAVED or ERROR_SAVING status and sends its
                            // own broadcast after the EXPANDED broadcast.
                            savePlaylist(finalExpandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                    }
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Save the current playlist under the given file name.
            else if (ACTION_SAVE.equals(action))
            {
                saveStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String   filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null playlist or an empty file name is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }

            // Cancel requests are already handled in onStartCommand.
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Load the playlist, returning it if it is fresh enough to be used.
     * @param newFilename: file name.
     * @param expiryMillisecs: maximum age, or zero for no limit.
     */
    private Playlist loadPlaylist(String newFilename, long expiryMillisecs)
    {
        Playlist newPlaylist = null;
        // The loader is stored in the field so a cancel from the main thread can reach it while
        // load runs.
        loader = new PlaylistLoader();
        if (null != loader)
        {
            try
            {
                // A playlist older than the maximum age (or from the
                // future) is reported as stale and not used.
                long now = System.currentTimeMillis();
                loader.load(this, newFilename);
                if (! loader.isCancelled() && ! loader.hasFailed())
                {
                    // Worked example: with the one-day limit, a timestamp 25 hours old gives an
                    // age of 90000000, which is above 86400000, so the result is STALE. A negative
                    // age means the timestamp is in the future.
                    long age = (now - loader.timestamp);
                    if ((expiryMillisecs > 0) &&
                        ((age < 0) || (age > expiryMillisecs)))
                    {
                        saveStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        newPlaylist = loader.getPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
                else if (loader.hasFailed())
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (newPlaylist);
    }

    /**
     * Save the playlist.
     * @param playlist: playlist.
     * @param filename: file name.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (null != playlist)
        {
            if ((null != filename) && ! "".equals(filename))
            {
                saveStatus(PlaylistStatus.SAVING);
                // The loader field is replaced here, so a later cancel targets this save's loader.
                loader = new PlaylistLoader(playlist);
                if (loader != null)
                {
                    try
                    {
                        loader.save(this, filename);
                        // Set only when save returns without throwing; any IOException leaves the
                        // result as ERROR_SAVING.
                        saved = true;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (saved)
        {
            saveStatus(PlaylistStatus.SAVED);
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(newIntent);
        }
        else
        {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save the status.
     * @param set_var: status to save.
     */
    private void saveStatus(PlaylistStatus set_var)
    {
        // The in-memory status is updated first, because broadcastError reads this field rather
        // than the preferences.
        status = set_var;
        SharedPreferences prefs =
            getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                // commit writes synchronously, so an activity that reads the status after a
                // broadcast sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Read the playlist status.
     * Handle the expanding variant for convenience.
     * Handle the loading and expanding variant for convenience.
     * @param context: Activity context.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PLAYLIST_STATUS_PREFS,
                                         Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PLAYLIST_STATUS_KEY))
        {
            // valueOf throws if the stored name is not a PlaylistStatus constant, for example
            // after a constant is renamed.
            value = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY,
                                                           PlaylistStatus.UNKNOWN.name()));
        }
        return (value);
    }
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Handle the saving or expanding variant for convenience.
     * @param context: Activity context.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Handle create load intent variant for convenience.
     * @param context: Activity context.
     * @param filename: file name.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio566453_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check, so a load started here accepts a playlist
        // of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        0L);
        return (intent);
    }

    /**
     * Send out a typed error broadcast and optionally including the file name
     * and playlist ID which caused the error.
     * @param badFilename: file name.
     * @param badPlaylistId: playlist id.
     */
    private void broadcastError(String badFilename,
                                String badPlaylistId)
    {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != badFilename)
        {
            newIntent.putExtra(EXTRA_FILENAME, badFilename);
        }
        if (null != badPlaylistId)
        {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, badPlaylistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    /*
     * Get the action prefix.
     */
    public static String getActionPrefix()
    {
        return (ACTION_PREFIX);
    }
}
